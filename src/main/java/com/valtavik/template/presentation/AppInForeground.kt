package com.valtavik.template.presentation

/**
 * Used to signal the app has gone in the foreground.
 */
object AppInForeground
