/*
 * Exposes native calls to the page's scripts in a web view: a wrapper check, an event channel that
 * forwards named page events to lobby and game listeners held on CasinoApp, and a GeoComply
 * geolocation request. Methods marked JavascriptInterface run on a WebView background thread, not
 * the main thread.
 */
package com.valtavik.template.presentation.webView

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.valtavik.template.CasinoApp
import com.valtavik.template.bll.geocomply.GeoComplyListener
import com.geocomply.client.GeoComplyClient

/**
 * The names the bridges are added to the page under, which the page's scripts call.
 */
const val APPSFLYER_TAG = "FD_AW_AppsflyerAnalytics"
const val AUTH_WRAPPER_TAG = "Wrapper"
const val BIOMETRICS_TAG = "FD_AW_NativeBiometrics"
const val THREAT_METRIX_TAG = "FD_AW_Wrapper"
const val WRAPPER_SERVER_TIME_TAG = "AndroidSTWrapper"
const val WRAPPER_TAG = "AndroidWrapper"

class CasinoWebAppInterface(val context: Context?, val webView: WebView) {

    /**
     * These are the event names the page passes to onEvent, and they must match the page's strings
     * exactly.
     */
    private val EVENT_RELOAD_LOBBY = "RELOAD_REQUIRED"
    private val EVENT_HIDE_REALITY_CHECK = "CLOSE_REALITY_CHECK_MODAL"
    private val GAME_LAUNCHER_CLOSE = "GAME_LAUNCHER_CLOSE"

    interface CasinoLobbyWebListener {
        fun onLobbyReloadRequested()
        fun onHideRealityCheckModal()
    }

    interface GameWebListener {
        fun onClosePopup()
    }

    // detect that we are in the AW and not just in regular browser
    @JavascriptInterface
    fun isWrapper(): Boolean {
        return true
    }

    @JavascriptInterface
    fun onEvent(eventType: String, data: String) {
        // Unknown event types are ignored, and when no listener is set on CasinoApp the safe call
        // drops the event silently.
        when (eventType) {
            EVENT_RELOAD_LOBBY -> CasinoApp.casinoLobbyWebListener?.onLobbyReloadRequested()
            EVENT_HIDE_REALITY_CHECK -> CasinoApp.casinoLobbyWebListener?.onHideRealityCheckModal()
            GAME_LAUNCHER_CLOSE -> CasinoApp.gameWebListener?.onClosePopup()
        }
    }


    // GeoComply method implementation
    @JavascriptInterface
    fun getGeoPacket(licence: String, userId: String, sessionId: String) {
        Log.e("GameLaunchWebInterface", "getGeoPacket called")
        // A new client is built for every call and fully configured before requestGeolocation,
        // with both listeners given the web view.
        val geoComplyClient = GeoComplyClient(context)
        geoComplyClient.license = licence
        geoComplyClient.userId = userId
        geoComplyClient.customFields["session_id"] = sessionId
        geoComplyClient.setEventListener(GeoComplyListener(webView))
        geoComplyClient.setDeviceConfigEventListener(GeoComplyListener(webView))
        geoComplyClient.requestGeolocation()
        Log.e("GameLaunchWebInterface", "requestGeolocation called")
    }

}
