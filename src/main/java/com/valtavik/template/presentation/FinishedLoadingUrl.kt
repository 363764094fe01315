package com.valtavik.template.presentation

/**
 * Used to signal a url has finished loading
 * @param url the loaded url
 */
data class FinishedLoadingUrl(val url: String)
