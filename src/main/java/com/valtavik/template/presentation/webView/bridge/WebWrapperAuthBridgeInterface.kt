/*
 * Receives the page's session-created call, parses userData and passes the user id and details to
 * CasinoWebApp.
 */
package com.valtavik.template.presentation.webView.bridge

import android.webkit.JavascriptInterface

import com.valtavik.template.model.User
import com.valtavik.template.presentation.webView.CasinoWebApp

class WebWrapperAuthBridgeInterface(private val casinoWebApp: CasinoWebApp) {
    @JavascriptInterface
    fun iwaUserSessionCreated(
            userId: String,
            authToken: String,
            loginToken: String,
            sessionId: String,
            userData: String) {
        val user = User.parse(userData)
        casinoWebApp.sendEventUserData(userId, user?.email)
        // Runs only for a parsed, non-empty user, because a null user yields null, which is not
        // false.
        if (user?.isEmpty() == false) {
            casinoWebApp.sendEventUserProperties(userId, user.email, user.username)
        }
    }
}
