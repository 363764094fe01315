/*
 * Stateless singleton with no members, usable only as a distinct marker.
 */
package com.valtavik.template.presentation

object AppStop
