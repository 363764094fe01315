/*
 * Exposes biometric storage calls to page JavaScript, each posting a request event on the app bus
 * that carries an optional name space. Results come back later through other bus listeners such as
 * WrapperWebAuthBridgeUseCase, not as return values.
 */
package com.valtavik.template.presentation.webView.bridge

import android.webkit.JavascriptInterface

import com.valtavik.template.CasinoApp
import com.valtavik.template.presentation.webView.BiometricAuthAvailabilityRequest
import com.valtavik.template.presentation.webView.BiometricAuthClearDataRequest
import com.valtavik.template.presentation.webView.BiometricAuthReadDataRequest
import com.valtavik.template.presentation.webView.BiometricAuthWriteDataRequest
import com.valtavik.template.presentation.webView.CasinoWebApp

class WebWrapperBiometricsAuthBridgeInterface(private val casinoWebApp: CasinoWebApp) {
    /**
     * Each overload without a name space forwards an empty string, so a page call that omits it
     * and a call that passes "" post the same request.
     */
    @JavascriptInterface
    fun checkAvailability() {
        checkAvailability("")
    }

    @JavascriptInterface
    fun checkAvailability(nameSpace: String) {
        CasinoApp.eventBus.post(
            BiometricAuthAvailabilityRequest(
                nameSpace
            )
        )
    }

    @JavascriptInterface
    fun readData() {
        readData("")
    }

    @JavascriptInterface
    fun readData(nameSpace: String) {
        CasinoApp.eventBus.post(
            BiometricAuthReadDataRequest(
                nameSpace
            )
        )
    }

    /**
     * The data string is passed on unchanged, and the outcome of the write arrives later as
     * BiometricDataWriteResult.
     */
    @JavascriptInterface
    fun writeData(data: String) {
        writeData(data, "")
    }

    @JavascriptInterface
    fun writeData(data: String, nameSpace: String) {
        CasinoApp.eventBus.post(
            BiometricAuthWriteDataRequest(
                data, nameSpace
            )
        )
    }

    @JavascriptInterface
    fun clearData() {
        clearData("")
    }

    @JavascriptInterface
    fun clearData(nameSpace: String) {
        CasinoApp.eventBus.post(BiometricAuthClearDataRequest(nameSpace))
    }

}
