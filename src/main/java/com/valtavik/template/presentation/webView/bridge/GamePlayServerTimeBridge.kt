/*
 * Object exposed to page JavaScript that forwards the server time string reported by the page to
 * the listener given at construction.
 */
package com.valtavik.template.presentation.webView.bridge

import android.webkit.JavascriptInterface

class GamePlayServerTimeBridge(val serverTimeListener: ServerTimeListener) {
    interface ServerTimeListener {
        fun onServerTimeRetrieved(serverTimeReadable: String)
    }

    @JavascriptInterface
    fun onServerTimeRetrieved(serverTimeReadable: String) {
        serverTimeListener.onServerTimeRetrieved(serverTimeReadable)
    }
}
