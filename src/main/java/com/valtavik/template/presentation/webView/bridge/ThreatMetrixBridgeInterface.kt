package com.valtavik.template.presentation.webView.bridge

import android.webkit.JavascriptInterface
import com.valtavik.template.presentation.webView.CasinoWebApp

class ThreatMetrixBridgeInterface(private val casinoWebApp: CasinoWebApp) {
    /**
     * Starts fraud profiling for the page's session; the result comes back as
     * tmxProfilingSuccess or tmxProfilingFailure.
     */
    @JavascriptInterface
    fun tmxProfiling(sessionId: String) {
        casinoWebApp.sendThreatMetrixData(sessionId)
    }
}
