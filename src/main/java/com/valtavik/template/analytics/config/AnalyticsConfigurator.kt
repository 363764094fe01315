/*
 * Configures the Braze setup first and then AppsFlyer, both with the given Application.
 */
package com.valtavik.template.analytics.config

import android.app.Application

object AnalyticsConfigurator {
    @JvmStatic
    fun configure(application: Application) {
        BrazeConfigurator.configure(application)
        AppsFlyerConfigurator.configure(application)
    }
}
