/*
 * Keeps one app-wide CrashReporter, which install swaps and get or logNonFatalException reach.
 */
package com.valtavik.template.presentation.webView

class CrashLogger {
    companion object {
        /**
         * Defaults to the no-op reporter until install replaces it.
         */
        private var reporter: CrashReporter = VoidCrashReporterImp()

        @JvmStatic
        fun get(): CrashReporter = reporter

        @JvmStatic
        fun install(logger: CrashReporter) {
            reporter = logger
        }

        @JvmStatic
        fun logNonFatalException(e: Exception) {
            reporter.logNonFatalException(e)
        }
    }
}
