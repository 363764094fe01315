/*
 * Converts between the process-wide WebView cookie store and OkHttp Cookie objects: reads parse
 * the stored header string for a URL, writes build a cookie for the URL's host, and clearing wipes
 * the whole store and flushes it.
 */
package com.valtavik.template.presentation.webView.storage

import android.util.Log
import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.HttpUrl

class CasinoCookieManager {

    private var cookieManager: CookieManager = CookieManager.getInstance()

    init {
        cookieManager.setAcceptCookie(true)
    }

    fun getCookies(url: String): List<Cookie> {
        var cookiesList = listOf<Cookie>()
        val httpUrl = HttpUrl.parse(url) ?: return cookiesList
        cookiesList = cookieManager.getCookie(url)?.let { it ->
            if(it.isNotBlank()){
                // The store returns one header such as "a=1; b=2"; each piece goes to
                // Cookie.parse, and mapNotNull drops pieces it returns null for.
                it.split(";").mapNotNull {
                    Cookie.parse(httpUrl, it)
                }
            }else{
                listOf<Cookie>()
            }
        } ?: listOf<Cookie>()
        return cookiesList
    }

    fun setCookie(url: String, key: String, value: String) {
        val httpUrl = HttpUrl.parse(url) ?: return
        // No expiry is set, so the cookie is built as a session cookie for the URL's host.
        val cookie = Cookie.Builder()
            .domain(httpUrl.host())
            .name(key)
            .value(value)
            .build()
        cookieManager.setCookie(url, cookie.toString())
        Log.e("setCookie", "$key: $value")
    }

    fun clearCookies() {
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
    }

}
