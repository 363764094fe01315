/*
 * Sends user identity, email and events to the AppsFlyer SDK. It remembers the customer ID set by
 * identify, so trackEvent can attach it to every later event as playerID.
 */
package com.valtavik.template.analytics.providers

import android.content.Context
import com.appsflyer.AppsFlyerLib

class AppsFlyerAnalyticsProvider(
    private val appsflyer: AppsFlyerLib,
    private val context: Context,
) : AnalyticsDataProvider() {

    companion object {
        const val AF_APP_REGISTRATION = "af_register"
        const val AF_APP_LAUNCH = "af_app_launch"
        const val AF_FIRST_APP_LAUNCH = "af_first_app_launch"
        const val AF_APP_LAUNCH_WITH_ATTRIBUTION = "af_app_launch_new_user"
        const val AF_APP_CONVERSION_WITH_DATA = "af_app_launch_existing"
        const val AF_FIRST_DEPOSIT = "af_first_purchase"
        const val AF_DEPOSIT = "af_deposit"
        const val AF_FTD_FAILED = "af_ftd_failed"
        const val AF_VIEW_FTP = "af_view_ftp"
        const val AF_VIEW_JOIN = "af_view_join"
        const val AF_LOGIN = "af_login"
        const val AF_VERIFICATION_SUCCESS_SB = "af_verification_success_sb"
    }

    /**
     * Null until identify runs, and afterwards holds the last ID passed in.
     */
    private var userID: String? = null

    override fun identify(userID: String) {
        appsflyer.setCustomerIdAndLogSession(userID, context)
        this.userID = userID
    }

    override fun userEmail(email: String) {
        appsflyer.setUserEmails(email)
    }

    override fun userProperty(key: String, value: String) {
    }

    override fun user(properties: Map<String, Any>) {
    }

    override fun trackEvent(key: String, properties: Map<String, Any>) {
        var props = properties
        // Adds playerID only when the stored ID is non-empty. The right operand of + wins, so a
        // caller's own playerID key overrides it. Example: ID "42" with {amount: "10"} gives
        // {playerID: "42", amount: "10"}.
        userID?.takeIf { it.isNotEmpty() }?.let {
            props = mapOf("playerID" to it) + props
        }
        appsflyer.logEvent(context, key, props)
    }

    override fun analyticsProvider(): AnalyticsProvider {
        return AnalyticsProvider.AppsFlyer
    }

}
