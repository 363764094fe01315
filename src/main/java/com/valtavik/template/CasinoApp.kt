/*
 * Sets up process-wide services when the application is created: it builds the event bus, stores
 * itself in a companion field, configures analytics, registers a network callback and sends a
 * launch event to Braze and AppsFlyer. The companion object holds state that other code shares:
 * the bus, the analytics provider, biometric objects, preferences and web listeners. Reading any
 * of its lateinit fields before it is assigned throws UninitializedPropertyAccessException.
 * Network changes reach listeners through setNetworkStatusListener.
 */
package com.valtavik.template

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.Build
import androidx.biometric.BiometricPrompt
import com.appboy.Appboy
import com.appsflyer.AppsFlyerLib
import com.valtavik.template.analytics.config.AnalyticsConfigurator
import com.valtavik.template.analytics.providers.AnalyticsDataProvider
import com.valtavik.template.analytics.providers.AnalyticsProvider
import com.valtavik.template.analytics.providers.AppsFlyerAnalyticsProvider
import com.valtavik.template.analytics.providers.BrazeAnalyticsProvider
import com.valtavik.template.analytics.providers.MultiAnalyticsDataProvider
import com.valtavik.template.bus.DefaultFutureFactory
import com.valtavik.template.bus.DefaultThreadDispatchers
import com.valtavik.template.bus.DispatchPostsToBackground
import com.valtavik.template.presentation.webView.CasinoWebAppInterface
import com.valtavik.template.presentation.webView.CrashLogger
import com.valtavik.template.utils.network.NetworkAvailabilityHandler
import com.valtavik.template.utils.network.NetworkConnectionListener
import com.fanduel.android.core.CoreEventBus
import com.fanduel.android.core.CoreFutureEventBus
import com.fanduel.android.core.CoreStickyEventBus
import com.fanduel.android.core.FutureEventBus
import com.fanduel.android.core.InvocationExceptionHandler
import com.fanduel.android.core.Log
import com.fanduel.android.core.SwallowNullEventBus
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.Executor
import javax.crypto.Cipher

class CasinoApp : Application() {

    companion object {

        data class ExecuteJavascript(
            val script: String,
            val shouldRefreshContent: Boolean = false,
            val shouldBeLogged: Boolean = true
        )

        data class BiometricAuthenticationSucceeded(var cipher: Cipher?)

        val tmx_status_ok = "TMX_OK"

        lateinit var app: Application
        lateinit var executor: Executor
        private var networkAvailabilityHandler: NetworkAvailabilityHandler? = null
        lateinit var biometricPrompt: BiometricPrompt
        lateinit var promptInfo: BiometricPrompt.PromptInfo
        lateinit var encryptedSharedPreferences: SharedPreferences

        lateinit var eventBus: FutureEventBus

        lateinit var analyticsDataProvider: AnalyticsDataProvider

        var casinoLobbyWebListener: CasinoWebAppInterface.CasinoLobbyWebListener? = null
        var gameWebListener: CasinoWebAppInterface.GameWebListener? = null

        /**
         * The call is null-safe: if registerForNetworkStatus has not yet created the handler, the
         * listener is dropped rather than kept for later.
         */
        fun setNetworkStatusListener(listener: NetworkConnectionListener) {
            networkAvailabilityHandler?.setNetworkConnectionListener(listener)
        }
    }

    override fun onCreate() {

        super.onCreate()
        // initBus runs before every later step of onCreate, so eventBus is assigned before
        // anything that follows it.
        initBus()
        app = this
        // configure receives the app field, so the assignment on the line above must come first.
        AnalyticsConfigurator.configure(app)

        registerForNetworkStatus()

        // Assigned before trackEvents, which reads it; moving trackEvents above this line would
        // throw on the uninitialized lateinit.
        analyticsDataProvider = MultiAnalyticsDataProvider(
            BrazeAnalyticsProvider(Appboy.getInstance(this)),
            AppsFlyerAnalyticsProvider(AppsFlyerLib.getInstance(), this)
        )

        trackEvents()
    }

    fun initBus() {
        // This one four-thread pool backs the dispatchers, background posting and future handling.
        val coreExecutor = ScheduledThreadPoolExecutor(4)
        val dispatchers = DefaultThreadDispatchers(coreExecutor)
        // Exceptions thrown by bus subscribers are logged and reported instead of propagated
        val handler = object : InvocationExceptionHandler {
            override fun handle(e: Exception) {
                Log.warning("BUS", "Consumed exception $e ${e.cause}")
                CrashLogger.logNonFatalException(e)
            }
        }
        // Each layer wraps the previous one, so a post enters SwallowNullEventBus first and
        // reaches CoreEventBus last. The core, sticky and swallow-null layers share the same
        // exception handler.
        eventBus = DispatchPostsToBackground(
            CoreStickyEventBus(
                CoreEventBus(dispatchers, handler),
                dispatchers,
                handler
            ),
            coreExecutor
        ).let {
            CoreFutureEventBus(
                it,
                coreExecutor,
                DefaultFutureFactory()
            )
        }.let {
            SwallowNullEventBus(it, handler)
        }
    }

    private fun registerForNetworkStatus() {
        networkAvailabilityHandler = NetworkAvailabilityHandler(this)
        networkAvailabilityHandler?.let {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // registerDefaultNetworkCallback needs API 24 (N). Older devices register with a
            // builder that has no added filters, so callbacks follow the networks matching its
            // default request rather than only the default network.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(it)
            } else {
                val builder: NetworkRequest.Builder = NetworkRequest.Builder()
                connectivityManager.registerNetworkCallback(builder.build(), it)
            }
        }
    }

    private fun trackEvents() {
        val additionalData = mutableMapOf<String, Any>()
        // appVersion is a literal, not read from the package info.
        additionalData["appVersion"] = "8.0.2"
        additionalData["appName"] = getString(R.string.app_name)

        // The same event name and data map are sent to both listed providers.
        analyticsDataProvider.event(
            "af_app_launch",
            additionalData,
            AnalyticsProvider.Braze, AnalyticsProvider.AppsFlyer
        )
    }
}
