package com.valtavik.template.analytics.config

import android.app.Application
import com.appboy.Appboy
import com.valtavik.template.R

/**
 * Configures Braze with the API key from the string resources.
 */
object BrazeConfigurator {
    @JvmStatic
    fun configure(application: Application) {
        Appboy.configure(application, application.getString(R.string.braze_api_key))
    }
}
