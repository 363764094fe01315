/*
 * Wraps an injected WebView CookieManager: it reads the raw cookie header for a URL or parses it
 * into OkHttp cookies, stores cookies one by one, and clears and flushes the store.
 */
package com.valtavik.template.utils

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.HttpUrl

class SportsBookCookieManagerImp(
    private val cookieManager: CookieManager,
) {

    init {
        cookieManager.setAcceptCookie(true)
    }

    fun getCookiesString(url: String): String? {
        return cookieManager.getCookie(url)
    }

    fun getCookieList(url: String): List<Cookie> {
        val httpUrl = HttpUrl.parse(url) ?: return listOf()
        // An unparseable URL or a null header gives an empty list.
        return getCookiesString(url)?.split(";")?.mapNotNull { Cookie.parse(httpUrl, it) } ?: listOf()
    }

    fun setCookies(url: String, cookies: Array<Cookie>) {
        cookies.forEach { cookie ->
            cookieManager.setCookie(url, cookie.toString())
        }
    }

    fun clearCookies() {
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
    }
}
