/*
 * Forwards identity, user attributes and events to Braze through an Appboy instance. Events arrive
 * with the AppsFlyer names defined in AppsFlyerAnalyticsProvider, are renamed to this companion's
 * Braze names by mapBrazeKey, and have their properties converted to AppboyProperties. User-level
 * calls act on appBoy.currentUser, so they do nothing while it is null. identify selects that user
 * through changeUser.
 */
package com.valtavik.template.analytics.providers

import com.appboy.Appboy
import com.appboy.models.outgoing.AppboyProperties

class BrazeAnalyticsProvider(private val appBoy: Appboy) : AnalyticsDataProvider() {

    companion object {
        const val APP_REGISTRATION = "register"
        const val APP_LAUNCH = "app_launch"
        const val FIRST_APP_LAUNCH = "first_app_launch"
        const val LAUNCH_WITH_ATTRIBUTION = "app_launch_new_user"
        const val CONVERSION_WITH_DATA = "app_launch_existing"
        const val FIRST_DEPOSIT = "first_purchase"
        const val DEPOSIT = "deposit"
        const val FTD_FAILED = "ftd_failed"
        const val VIEW_FTP = "view_ftp"
        const val VIEW_JOIN = "view_join"
        const val LOGIN = "login"
        const val VERIFICATION_SUCCESS_SB = "verification_success_sb"
    }

    override fun identify(userID: String) {
        appBoy.changeUser(userID)
    }

    override fun userEmail(email: String) {
        // With no current user the email is not set.
        appBoy.currentUser?.apply {
            setEmail(email)
        }
    }

    override fun userProperty(key: String, value: String) {
        // Empty values are dropped rather than stored as an attribute.
        if (value.isNotEmpty()) {
            appBoy.currentUser?.setCustomUserAttribute(key, value)
        }
    }

    override fun user(properties: Map<String, Any>) {
        val user = appBoy.currentUser
        properties.forEach { item ->
            val itemValue = item.value
            // Dispatches on the runtime class. Map values are boxed, so the numeric and Boolean
            // cases compare against javaObjectType; for example, 5 matches java.lang.Integer.
            val itemClass = itemValue::class.java
            when (itemClass) {
                String::class.java -> user?.setCustomUserAttribute(item.key, itemValue as String)
                Int::class.javaObjectType -> user?.setCustomUserAttribute(
                    item.key,
                    itemValue as Int
                )
                Long::class.javaObjectType -> user?.setCustomUserAttribute(
                    item.key,
                    itemValue as Long
                )
                Float::class.javaObjectType -> user?.setCustomUserAttribute(
                    item.key,
                    itemValue as Float
                )
                Double::class.javaObjectType -> user?.setCustomUserAttribute(
                    item.key,
                    itemValue as Double
                )
                Boolean::class.javaObjectType -> user?.setCustomUserAttribute(
                    item.key,
                    itemValue as Boolean
                )
                // String arrays go to setCustomAttributeArray. Values of any other type, such as a
                // List, match no branch and are skipped without error.
                Array<String>::class.java -> user?.setCustomAttributeArray(
                    item.key,
                    itemValue as Array<String>
                )
                else -> {
                    if (itemClass.componentType == String::class.java) {
                        user?.setCustomAttributeArray(item.key, itemValue as Array<String>)
                    }
                }
            }
        }
    }

    override fun trackEvent(key: String, properties: Map<String, Any>) {
        // Braze receives the mapped event name, so a trackEvent with "af_login" is recorded as
        // "login".
        appBoy.logCustomEvent(key.mapBrazeKey(), properties.mapProperties())
    }

    override fun analyticsProvider(): AnalyticsProvider {
        return AnalyticsProvider.Braze
    }

    /**
     * Renames the known AppsFlyer event keys to Braze keys; for example, "af_deposit" becomes
     * "deposit". Any other key, such as "custom", passes through unchanged.
     */
    private fun String.mapBrazeKey(): String {
        return when (this) {
            AppsFlyerAnalyticsProvider.AF_APP_REGISTRATION -> APP_REGISTRATION
            AppsFlyerAnalyticsProvider.AF_APP_LAUNCH -> APP_LAUNCH
            AppsFlyerAnalyticsProvider.AF_FIRST_APP_LAUNCH -> FIRST_APP_LAUNCH
            AppsFlyerAnalyticsProvider.AF_APP_LAUNCH_WITH_ATTRIBUTION -> LAUNCH_WITH_ATTRIBUTION
            AppsFlyerAnalyticsProvider.AF_APP_CONVERSION_WITH_DATA -> CONVERSION_WITH_DATA
            AppsFlyerAnalyticsProvider.AF_FIRST_DEPOSIT -> FIRST_DEPOSIT
            AppsFlyerAnalyticsProvider.AF_DEPOSIT -> DEPOSIT
            AppsFlyerAnalyticsProvider.AF_FTD_FAILED -> FTD_FAILED
            AppsFlyerAnalyticsProvider.AF_VIEW_FTP -> VIEW_FTP
            AppsFlyerAnalyticsProvider.AF_VIEW_JOIN -> VIEW_JOIN
            AppsFlyerAnalyticsProvider.AF_LOGIN -> LOGIN
            AppsFlyerAnalyticsProvider.AF_VERIFICATION_SUCCESS_SB -> VERIFICATION_SUCCESS_SB
            else -> this
        }
    }

    private fun Map<String, Any>.mapProperties(): AppboyProperties {
        val properties = AppboyProperties()
        this.forEach {
            // Every property value must be a String. Any other type makes this cast throw
            // ClassCastException, and the event is then not logged.
            properties.addProperty(it.key, it.value as String)
        }
        return properties
    }
}
