@file:JvmName("CasinoWebAppInterfaceKt")

package com.valtavik.template.presentation.webView

/**
 * Shared identifiers for this package; changing a value changes every user.
 */
const val APPSFLYER_TAG = "FD_AW_AppsflyerAnalytics"
const val AUTH_WRAPPER_TAG = "Wrapper"
const val BIOMETRICS_TAG = "FD_AW_NativeBiometrics"
const val THREAT_METRIX_TAG = "FD_AW_Wrapper"
const val WRAPPER_SERVER_TIME_TAG = "AndroidSTWrapper"
const val WRAPPER_TAG = "AndroidWrapper"
