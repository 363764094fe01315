/*
 * Declares the biometric messages as plain types: objects for the two outcomes that carry nothing,
 * data classes for requests and results, and an enum for the prompt's direction.
 */
package com.valtavik.template.presentation.webView

import com.google.gson.JsonObject

/**
 * Bus events between the biometrics bridge, Biometrics, the prompt callbacks and
 * WrapperWebAuthBridgeUseCase.
 */
object BiometricAuthenticationFailed
object BiometricAuthenticationRejected

/**
 * Each request names the name space it acts on; a write also carries the credentials.
 */
data class BiometricAuthAvailabilityRequest(val nameSpace: String)
data class BiometricAuthReadDataRequest(val nameSpace: String)
data class BiometricAuthWriteDataRequest(val credentials: String, val nameSpace: String)
data class BiometricAuthClearDataRequest(val nameSpace: String)

data class BiometricAuthAvailable(val availability: JsonObject)
data class BiometricDataWriteResult(val result: String)
data class BiometricDataAvailable(val decryptedCredentials: String)
data class BiometricDataCleared(val result: String)

enum class AuthenticationPromptType {
    ENCRYPTION, DECRYPTION
}
