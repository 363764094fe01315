package com.valtavik.template.analytics.config

import android.app.Application
import com.appsflyer.AppsFlyerLib
import com.valtavik.template.R

/**
 * Initialises AppsFlyer with the dev key from the string resources and AFListener, then starts it.
 */
object AppsFlyerConfigurator {
    @JvmStatic
    fun configure(application: Application) {
        val appsFlyer = AppsFlyerLib.getInstance()
        appsFlyer.init(application.getString(R.string.appsflyer_dev_key), AFListener.getInstance(), application)
        appsFlyer.start(application)
    }
}
