package com.valtavik.template.presentation

/**
 * Signals authentication failed
 */
object AuthFailed
