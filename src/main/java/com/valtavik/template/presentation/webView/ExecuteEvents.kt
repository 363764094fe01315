/*
 * Registers itself on the app event bus as soon as it is built, then runs the script of each
 * posted ExecuteJavascript event in the given WebView.
 */
package com.valtavik.template.presentation.webView

import android.webkit.WebView

import com.valtavik.template.CasinoApp
import com.valtavik.template.presentation.FinishedLoadingUrl
import com.valtavik.template.presentation.LoadedFirstPage
import com.valtavik.template.presentation.StartedLoadingUrl
import com.fanduel.android.core.Subscribe
import com.fanduel.android.core.ThreadType

class ExecuteEvents(val webView: WebView) {
    init {
        CasinoApp.eventBus.register(this)
    }

    /**
     * Delivery on the main thread is needed because WebView methods must be called on the UI
     * thread.
     */
    @Subscribe(thread = ThreadType.Main)
    fun on(e: CasinoApp.Companion.ExecuteJavascript) {
        webView.evaluateJavascript(e.script, null)
    }

    @Subscribe(thread = ThreadType.Main)
    fun on(e: LoadedFirstPage) {
    }

    @Subscribe(thread = ThreadType.Main)
    fun on(event: FinishedLoadingUrl) {

    }
    @Subscribe(thread = ThreadType.Main)
    fun on(event: StartedLoadingUrl) {

    }
}
