/*
 * Receives AppsFlyer attribution callbacks and only writes them to Logcat. Each conversion data
 * entry is logged at info level, each app-open attribution pair at debug level, and both failure
 * messages at error level. The companion hands out one shared instance, which is created on the
 * first getInstance call and reused afterwards.
 */
package com.valtavik.template.analytics.config

import android.util.Log
import com.appsflyer.AppsFlyerConversionListener

internal class AFListener : AppsFlyerConversionListener {

    override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
        // A null map logs nothing. Otherwise each entry becomes its own log line.
        if (conversionData != null) {
            for (key in conversionData.keys) {
                Log.i(
                    "AppsFlyer_6.0.0",
                    "conversion_attribute:  " + key + " = " + conversionData[key]
                )
            }
        }
    }

    override fun onConversionDataFail(errorMessage: String?) {
        Log.e("AppsFlyer_6.0.0", "error onAttributionFailure :  $errorMessage")
    }

    override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
        if (attributionData != null) {
            for (key in attributionData.keys) {
                Log.d(
                    "AppsFlyer_6.0.0",
                    "onAppOpen_attribute: $key = ${attributionData[key]}"
                )
            }
        }
    }

    override fun onAttributionFailure(errorMessage: String?) {
        Log.e("AppsFlyer_6.0.0", "error onAttributionFailure :  $errorMessage")
    }

    companion object {
        /**
         * Stays uninitialised until getInstance first runs.
         */
        private lateinit var callbacks: AFListener

        @JvmStatic
        fun getInstance(): AFListener {
            if (!::callbacks.isInitialized) {
                callbacks = AFListener()
            }
            return callbacks
        }
    }
}
