/*
 * Turns profiling success and failure events from the app bus into calls to the page wrapper,
 * posting each call back onto the bus as an ExecuteJavascript event for a WebView listener to run.
 */
package com.valtavik.template.presentation.webView.bridge

import com.valtavik.template.CasinoApp
import com.valtavik.template.presentation.webView.CasinoWebApp
import com.fanduel.android.core.Subscribe

class ThreatMetrixUseCase {
    init {
        CasinoApp.eventBus.register(this)
    }

    @Subscribe
    fun on(event: CasinoWebApp.ThreatMetrixProfilingSuccess) {
        CasinoApp.eventBus.post(CasinoApp.Companion.ExecuteJavascript("FD_AW_Wrapper.tmxProfilingSuccess(${event.sessionId});", false, false))

    }
    @Subscribe
    fun on(event: CasinoWebApp.ThreatMetrixProfilingFailure) {
        CasinoApp.eventBus.post(CasinoApp.Companion.ExecuteJavascript("FD_AW_Wrapper.tmxProfilingFailure(${event.sessionId});", false, false))
    }
}
