/*
 * CrashReporter that accepts every call and discards it; CrashLogger uses it until a real reporter
 * is installed.
 */
package com.valtavik.template.presentation.webView

class VoidCrashReporterImp : CrashReporter {
    override fun setUserId(userId: String) {
        // do nothing
    }

    override fun setProperty(key: String, value: String) {
        // do nothing
    }

    override fun log(key: String, message: String, visualise: Boolean) {
        // do nothing
    }

    override fun logNonFatalException(e: Exception) {
        // do nothing
    }
}
