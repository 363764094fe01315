/*
 * Contract for crash reporting: user identity, key-value properties, keyed log lines and non-fatal
 * exceptions.
 */
package com.valtavik.template.presentation.webView

interface CrashReporter {
    fun setUserId(userId: String)
    fun setProperty(key: String, value: String)
    fun log(key: String, message: String, visualise: Boolean = false)
    fun logNonFatalException(e: Exception)
}
