/*
 * Wraps one URL string in an immutable value compared by content.
 */
package com.valtavik.template.presentation

data class StartedLoadingUrl(val url: String)
