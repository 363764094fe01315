/*
 * Passes every user call to each wrapped provider in constructor order. Events are routed by
 * calling each provider's own event, so each one applies its own appliesTo filter.
 */
package com.valtavik.template.analytics.providers

class MultiAnalyticsDataProvider(vararg providers: AnalyticsDataProvider) : AnalyticsDataProvider() {

    private val providers: Array<out AnalyticsDataProvider> = providers

    override fun identify(userID: String) {
        providers.forEach {
            it.identify(userID)
        }
    }

    override fun userEmail(email: String) {
        providers.forEach {
            it.userEmail(email)
        }
    }

    override fun userProperty(key: String, value: String) {
        providers.forEach {
            it.userProperty(key, value)
        }
    }

    override fun user(properties: Map<String, Any>) {
        providers.forEach {
            it.user(properties)
        }
    }

    override fun trackEvent(key: String, properties: Map<String, Any>) {
    }

    override fun event(
        key: String,
        properties: Map<String, Any>,
        vararg appliesTo: AnalyticsProvider
    ) {
        providers.forEach {
            // Callers should name the target providers explicitly. The inherited default appliesTo
            // is [Multi], which a child matches only if its analyticsProvider() returns Multi.
            it.event(key, properties, *appliesTo)
        }
    }

    override fun analyticsProvider(): AnalyticsProvider {
        return AnalyticsProvider.Multi
    }

}
