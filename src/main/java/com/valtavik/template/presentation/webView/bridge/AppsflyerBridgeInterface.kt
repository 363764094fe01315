package com.valtavik.template.presentation.webView.bridge

import android.webkit.JavascriptInterface
import com.valtavik.template.analytics.providers.AnalyticsProvider
import com.valtavik.template.presentation.webView.CasinoWebApp
import org.json.JSONException
import org.json.JSONObject

class AppsflyerBridgeInterface(private val casinoWebApp: CasinoWebApp) {
    /**
     * Sends the page's event to AppsFlyer and Braze. Values are passed on as strings; empty or
     * invalid JSON sends the event with no values.
     */
    @JavascriptInterface
    fun logEvent(eventName: String, eventValues: String) {
        val values = mutableMapOf<String, Any>()
        try {
            val json = JSONObject(eventValues)
            json.keys().forEach { key -> values[key] = json.get(key).toString() }
        } catch (e: JSONException) {
        }
        casinoWebApp.sendEvent(eventName, values, AnalyticsProvider.AppsFlyer, AnalyticsProvider.Braze)
    }
}
