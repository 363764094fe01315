/*
 * Defines the common contract for analytics backends. event filters by provider, so one call can
 * reach only a chosen subset of backends.
 */
package com.valtavik.template.analytics.providers

abstract class AnalyticsDataProvider {
    abstract fun identify(userID: String)
    abstract fun userEmail(email: String)
    abstract fun userProperty(key: String, value: String)
    abstract fun user(properties: Map<String, Any>)
    abstract fun trackEvent(key: String, properties: Map<String, Any> = emptyMap())
    abstract fun analyticsProvider(): AnalyticsProvider
    open fun event(
        key: String,
        properties: Map<String, Any> = emptyMap(),
        vararg appliesTo: AnalyticsProvider = arrayOf(analyticsProvider())
    ) {
        // The default appliesTo is evaluated on the receiver, so by default the event reaches only
        // this provider. trackEvent runs only when the list includes this provider's
        // analyticsProvider().
        if (appliesTo.contains(analyticsProvider())) {
            trackEvent(key, properties)
        }
    }
}
