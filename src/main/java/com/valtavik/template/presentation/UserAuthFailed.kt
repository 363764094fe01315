/*
 * A stateless singleton marker that carries nothing beyond its identity.
 */
package com.valtavik.template.presentation

object UserAuthFailed
