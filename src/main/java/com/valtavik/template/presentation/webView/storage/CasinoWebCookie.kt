/*
 * Shared cookie names, so code reading and writing the cookie store uses the same keys.
 */
package com.valtavik.template.presentation.webView.storage

object CasinoWebCookie {
    const val COOKIE_USER_REGION = "X-Region"
    const val COOKIE_STARDUST = "x-allow-stardust"
}
