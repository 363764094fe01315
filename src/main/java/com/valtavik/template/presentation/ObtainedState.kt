/*
 * Wraps a single state string in an immutable value compared by content.
 */
package com.valtavik.template.presentation

data class ObtainedState(val state: String)
