/*
 * Holds the application id as a compile-time constant string.
 */
package com.valtavik.template

object BuildConfig {
    const val APPLICATION_ID = "com.valtavik.template"
}
