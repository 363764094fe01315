/*
 * Shows a biometric prompt bound to a cipher, using the executor and callback given at
 * construction, so results arrive through that callback. setPromptInfo fills in the shared
 * builder. authenticate builds prompt info from that builder on every call, so texts set later
 * apply to later prompts.
 */
package com.valtavik.template.presentation.webView

import android.content.Context

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity

import java.security.InvalidKeyException
import java.util.concurrent.Executor

import javax.crypto.Cipher

class CasinoBiometricManager(
    private val executor: Executor,
    private val callback: BiometricPrompt.AuthenticationCallback
) {
    private var promptInfo = BiometricPrompt.PromptInfo.Builder()

    fun setPromptInfo(title: String, subtitle: String, cancelText: String) {
        promptInfo = promptInfo
            .setTitle(title)
            .setNegativeButtonText(cancelText)
            .setSubtitle(subtitle)
    }

    fun biometricAvailable(context: Context): Int = BiometricManager.from(context).canAuthenticate()

    fun authenticate(host: FragmentActivity, cipher: Cipher) {
        val biometricPrompt = BiometricPrompt(host, executor, callback)
        try {
            val promptInfo = promptInfo.build()
            biometricPrompt.authenticate(
                promptInfo,
                BiometricPrompt.CryptoObject(cipher)
            )
        } catch (e: InvalidKeyException) {
            // An InvalidKeyException here is logged and not rethrown, so the caller sees no error.
            CrashLogger.get().log("BIOMETRIC", "Failed to show the biometric prompt $e")
        }
    }
}
