package com.valtavik.template.analytics.providers

/**
 * The analytics backends an event can be sent to.
 */
enum class AnalyticsProvider {
    Braze, AppsFlyer, Multi
}
