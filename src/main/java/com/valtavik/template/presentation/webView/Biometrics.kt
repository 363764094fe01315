/*
 * Answers the page's biometric requests over the app event bus: checking availability, storing
 * credentials behind a biometric prompt, reading them back, and clearing them. Write and read
 * requests record a pending type and start the shared prompt held on CasinoApp. The outcome
 * arrives later as a success or failure event, and the success handler uses the recorded type to
 * choose between storing and reading. All replies are posted back on the same bus.
 */
package com.valtavik.template.presentation.webView

import android.content.Context
import android.os.Build

import androidx.biometric.BiometricManager

import com.valtavik.template.CasinoApp
import com.fanduel.android.core.Subscribe
import com.fanduel.android.core.ThreadType
import com.google.gson.JsonObject

class Biometrics(val context: Context) {

    /**
     * Set by a write or read request and read by the success handler to choose storing or reading.
     * It is cleared only by a failure event.
     */
    private var authenticationType: AuthenticationPromptType? = null
    /**
     * Credentials waiting for a successful prompt. They are dropped after being stored or when
     * authentication fails.
     */
    private var loginCredentials: String? = null

    companion object {
        /**
         * These values are sent to the page under the biometrics key of the availability reply.
         */
        val SUPPORTED_BUT_NO_DATA = "NO_DATA"
        val SUPPORTED_BUT_NOT_ENROLLED = "NOT_ENROLLED"
        val NOT_SUPPORTED = "NOT_SUPPORTED"
        val SUCCESS_MESSAGE = "DATA"
    }

    /**
     * Registration happens on construction, so every instance receives and answers every bus event
     * below until its web view is destroyed.
     */
    init {
        CasinoApp.eventBus.register(this)
    }

    @Subscribe
    fun on(event: BiometricAuthAvailabilityRequest) {
        val resultObject = JsonObject()

        when (BiometricManager.from(context).canAuthenticate()) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                // Stored credentials are checked only when biometrics can be used. For example,
                // success with no stored authData replies NO_DATA, and success with stored data
                // replies DATA.
                val currentAuthData = CasinoApp.encryptedSharedPreferences.getString(
                    "authData",
                    "")
                if (currentAuthData.toString().isEmpty()) {
                    resultObject.addProperty("biometrics", SUPPORTED_BUT_NO_DATA)
                } else {
                    resultObject.addProperty("biometrics", SUCCESS_MESSAGE)
                }
            }
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED,
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                resultObject.addProperty("biometrics", SUPPORTED_BUT_NOT_ENROLLED)
            }
            BiometricManager.BIOMETRIC_STATUS_UNKNOWN,
            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED,
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> {
                resultObject.addProperty("biometrics", NOT_SUPPORTED)
            }
        }

        // Every outcome except NOT_SUPPORTED also reports the device manufacturer.
        if (resultObject["biometrics"].asString != NOT_SUPPORTED) {
            resultObject.addProperty("manufacturer", Build.MANUFACTURER)
        }

        CasinoApp.eventBus.post(BiometricAuthAvailable(resultObject))
    }

    @Subscribe(thread = ThreadType.Main)
    fun on(event: BiometricAuthWriteDataRequest) {
        loginCredentials = event.credentials
        authenticationType = AuthenticationPromptType.ENCRYPTION
        CasinoApp.biometricPrompt.authenticate(CasinoApp.promptInfo)
    }

    @Subscribe(thread = ThreadType.Main)
    fun on(event: BiometricAuthReadDataRequest) {
        authenticationType = AuthenticationPromptType.DECRYPTION
        CasinoApp.biometricPrompt.authenticate(CasinoApp.promptInfo)
    }

    @Subscribe
    fun on(event: CasinoApp.Companion.BiometricAuthenticationSucceeded) {
        // A success with no pending type does nothing. The type is kept after a success, so it
        // stays set until the next request or a failure.
        authenticationType?.let { type ->
            when (type) {
                AuthenticationPromptType.ENCRYPTION -> {
                    // Without pending credentials, nothing is stored and no write result is
                    // posted.
                    loginCredentials?.let { credentials ->
                        CasinoApp.encryptedSharedPreferences.edit().putString("authData",
                            credentials).apply()
                        CasinoApp.eventBus.post(BiometricDataWriteResult("SUCCESS"))
                        loginCredentials = null
                    }
                }
                AuthenticationPromptType.DECRYPTION -> {
                    CasinoApp.eventBus.post(
                        BiometricDataAvailable(
                        CasinoApp.encryptedSharedPreferences.getString("authData",
                            ""
                        ).toString()
                    ))
                }
            }
        }
    }

    @Subscribe
    fun on(event: BiometricAuthenticationFailed) {
        loginCredentials = null
        authenticationType = null
    }

    @Subscribe
    fun on(event: BiometricAuthClearDataRequest) {
        CasinoApp.encryptedSharedPreferences.edit().putString("authData", null).apply()
        // The key is read back after the removal. SUCCESS is posted only when it reads as null,
        // and FAILURE otherwise.
        if (CasinoApp.encryptedSharedPreferences.getString("authData", null) == null)
            CasinoApp.eventBus.post(BiometricDataCleared("SUCCESS"))
        else
            CasinoApp.eventBus.post(BiometricDataCleared("FAILURE"))
    }
}
