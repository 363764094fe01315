package com.valtavik.template.presentation.webView

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Game URLs are handed to the game launch listener; the web view loads every other URL itself.
 */
class InitWebViewClient(private val casinoWebApp: CasinoWebApp) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        casinoWebApp.isGameLaunchHandled(request.url.toString())

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
        casinoWebApp.isGameLaunchHandled(url)
}
