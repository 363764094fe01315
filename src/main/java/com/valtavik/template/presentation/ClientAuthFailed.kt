package com.valtavik.template.presentation

/**
 * Signals client authentication failed
 */
object ClientAuthFailed
