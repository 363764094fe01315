/*
 * Listens on the app bus for biometric results and answers the page by posting ExecuteJavascript
 * events whose scripts call response functions on a page-side object. A WebView listener such as
 * ExecuteEvents then runs them.
 */
package com.valtavik.template.presentation.webView.bridge

import com.valtavik.template.CasinoApp
import com.valtavik.template.presentation.webView.BiometricAuthAvailable
import com.valtavik.template.presentation.webView.BiometricAuthenticationFailed
import com.valtavik.template.presentation.webView.BiometricAuthenticationRejected
import com.valtavik.template.presentation.webView.BiometricDataAvailable
import com.valtavik.template.presentation.webView.BiometricDataCleared
import com.valtavik.template.presentation.webView.BiometricDataWriteResult
import com.fanduel.android.core.Subscribe
import org.json.JSONObject

class WrapperWebAuthBridgeUseCase {
    init {
        CasinoApp.eventBus.register(this)
    }

    @Subscribe
    fun on(event: BiometricAuthAvailable) {
        // Availability is inserted without quotes, so it lands in the script as a bare literal: a
        // value printing as true gives checkAvailabilityResponse(true).
        CasinoApp.eventBus.post(
            CasinoApp.Companion.ExecuteJavascript(
                "FD_AW_Biometrics.checkAvailabilityResponse(${event.availability});", false, false
            )
        )
    }

    @Subscribe
    fun on(event: BiometricDataWriteResult) {
        // Single quotes make the page receive the result as a string.
        CasinoApp.eventBus.post(
            CasinoApp.Companion.ExecuteJavascript(
                "FD_AW_Biometrics.writeDataResponse('${event.result}');", false, false
            )
        )
    }

    @Subscribe
    fun on(event: BiometricDataAvailable) {
        // JSONObject.quote adds double quotes and escapes quotes, backslashes and control
        // characters, so a"b becomes "a\"b" and stays one string argument.
        CasinoApp.eventBus.post(
            CasinoApp.Companion.ExecuteJavascript(
                "FD_AW_Biometrics.readDataResponse(${JSONObject.quote(event.decryptedCredentials.toString())});", false, false
            )
        )
    }

    /**
     * Failed and rejected authentication both call readDataResponse with no argument, so the page
     * cannot tell them apart.
     */
    @Subscribe
    fun on(event: BiometricAuthenticationFailed) {
        CasinoApp.eventBus.post(
            CasinoApp.Companion.ExecuteJavascript(
                "FD_AW_Biometrics.readDataResponse();", false, false
            )
        )
    }

    @Subscribe
    fun on(event: BiometricAuthenticationRejected) {
        CasinoApp.eventBus.post(
            CasinoApp.Companion.ExecuteJavascript(
                "FD_AW_Biometrics.readDataResponse();", false, false
            )
        )
    }

    @Subscribe
    fun on(event: BiometricDataCleared) {
        CasinoApp.eventBus.post(
            CasinoApp.Companion.ExecuteJavascript(
                "FD_AW_Biometrics.clearDataResponse('${event.result}');", false, false
            )
        )
    }

}
