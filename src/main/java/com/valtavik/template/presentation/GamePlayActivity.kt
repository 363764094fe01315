/*
 * Hosts a web view that plays the game at a URL passed in the intent, but only loads it after
 * location permission is granted and location services are on. Each resume restarts the chain
 * onResume → checkLocationPermissions → dialogs or permission result →
 * checkLocationServiceAvailability → launchGame, and isGameLaunched makes the load happen once. A
 * main-thread task ticks once per second while resumed, refreshing server, user session and game
 * time labels. Server time comes from a JavaScript bridge and session start from a cookie. Each
 * resume also stores a biometric prompt and a network listener on CasinoApp.
 */
package com.valtavik.template.presentation

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.valtavik.template.CasinoApp
import com.valtavik.template.R
import com.valtavik.template.presentation.common.DialogThemed
import com.valtavik.template.presentation.dialogs.LocationServicesDialog
import com.valtavik.template.presentation.dialogs.NoNetworkDialog
import com.valtavik.template.presentation.webView.BiometricAuthenticationFailed
import com.valtavik.template.presentation.webView.BiometricAuthenticationRejected
import com.valtavik.template.presentation.webView.CasinoWebApp
import com.valtavik.template.presentation.webView.CasinoWebAppInterface
import com.valtavik.template.presentation.webView.WRAPPER_SERVER_TIME_TAG
import com.valtavik.template.presentation.webView.WebAppUrlHelper
import com.valtavik.template.presentation.webView.bridge.GamePlayServerTimeBridge
import com.valtavik.template.presentation.webView.storage.CasinoCookieManager
import com.valtavik.template.utils.LocationUtils
import com.valtavik.template.utils.PermissionUtils
import com.valtavik.template.utils.network.NetworkConnectionListener
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.TimeZone

class GamePlayActivity : AppCompatActivity() {

    companion object {
        /**
         * The URL goes under the key "argGameUrl", which onCreate reads back, so both strings must
         * stay equal.
         */
        fun startActivity(context: Activity, gameUrl: String) {
            val intent = Intent(context, GamePlayActivity::class.java).apply {
                putExtra("argGameUrl", gameUrl)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Cookie names that isUserLoggedin needs to find non-empty.
     */
    private val LOGIN_TOKEN = "X-Login-Token"
    private val AUTH_TOKEN = "X-Auth-Token"


    lateinit var cookieManager: CasinoCookieManager


    private var serverTimeLabel: AppCompatTextView? = null
    private var sessionTimeLabel: AppCompatTextView? = null
    private var gameTimeLabel: AppCompatTextView? = null
    private var dismissButton: AppCompatImageButton? = null

    /**
     * Lets launchGame load the page once, though the permission chain reruns on every resume,
     * retry and permission result.
     */
    private var isGameLaunched: Boolean = false
    private var mContainerError: ViewGroup? = null
    private var mBtnRetry: Button? = null

    private lateinit var mCasinoGameLauncher: CasinoWebApp
    private lateinit var mGameUrl: String
    /**
     * Stays 0 when the start cookie is missing or unparseable, and updateUserSessionTime then
     * shows nothing.
     */
    private var userSessionStartTimeMilis: Long = 0
    /**
     * Counts ticks, not wall time, so it pauses while the activity is paused and keeps its value
     * across resumes.
     */
    private var gameSessionSeconds: Long = 0

    /**
     * Set by the bridge callback, then advanced 1000 ms per tick by updateServerTime once
     * serverTimeFetched is true.
     */
    private var serverTimeMilis: Long = 0
    private var serverTimeFetched: Boolean = false

    private val timerHandler = Handler(Looper.getMainLooper())

    /**
     * The cookie is re-read every tick, so a session that starts after page load is picked up. The
     * post-increment passes the current count first, so the first tick shows 0 seconds. The task
     * reposts itself every 1000 ms until onPause removes it.
     */
    private val updateTextTask = object : Runnable {
        override fun run() {
            val userSessionStartTime = getCookie("userSessionStartTime")
            userSessionStartTimeMilis = parseServerTime(userSessionStartTime)
            if (serverTimeFetched){
                updateServerTime()
            }
            updateUserSessionTime(userSessionStartTimeMilis)
            updateGameSessionTime(gameSessionSeconds++)
            timerHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Used only below API 26. The quoted 'Z' is literal text, so the zone comes from the UTC time
     * zone that parseServerTime sets before parsing.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()) //2019-12-27T08:06:29Z

    /**
     * Returns epoch milliseconds, or 0 for null or unparseable input. On API 26+, any offset in
     * the string is dropped and the wall time is read as UTC, so "2019-12-27T08:06:29Z" gives the
     * same instant on both branches.
     */
    private fun parseServerTime(userSessionStartTimeString: String?) : Long {
        var result : Long = 0
        userSessionStartTimeString?.let { userSessionStartTime ->
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    try {
                        result = LocalDateTime
                            .parse(userSessionStartTime, DateTimeFormatter.ISO_DATE_TIME)
                            .atZone(ZoneOffset.UTC)
                            .toInstant()
                            .toEpochMilli()
                    } catch (e: DateTimeParseException) {
                        e.message?.let { Log.e("sessionStart", it) }
                    }
                }
                else -> {
                    format.timeZone = TimeZone.getTimeZone("UTC")

                    try {
                        format.parse(userSessionStartTime)?.let { result = it.time }
                    } catch (e: ParseException) {
                        e.message?.let { Log.e("sessionStart", it) }
                    }
                }
            }
        }
        return result
    }

    /**
     * A load error shows the error container, whose retry button reruns the permission chain. A
     * new page start hides it again.
     */
    private val mPageLoadingListener = object : CasinoWebApp.PageLoadingListener {
        override fun onPageStarted(url: String?) {
            mContainerError?.visibility = View.GONE
            // A lobby URL ends this screen rather than showing the lobby inside the game view.
            if (WebAppUrlHelper.isGameLobbyClickedUrl(url)) finish()
        }

        override fun onPageLoaded(url: String?) {
            // Marks the loaded URL with a renderMode cookie.
            url?.let { cookieManager.setCookie(url, "renderMode", "Webview") }
        }

        override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
            mContainerError?.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_play)

        cookieManager = CasinoCookieManager()
        // A missing extra becomes the string "null", because toString() is called on a null
        // String?.
        mGameUrl = intent.getStringExtra("argGameUrl").toString()

        mCasinoGameLauncher = findViewById(R.id.web_view_game_launcher)
        mContainerError = findViewById(R.id.container_error_loading)

        mBtnRetry = findViewById(R.id.btn_retry_loading)
        mBtnRetry?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                checkLocationPermissions()
            }

        })

        dismissButton = findViewById(R.id.dismiss)
        dismissButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }

        })

        serverTimeLabel = findViewById(R.id.server_time)
        sessionTimeLabel = findViewById(R.id.session_time)
        gameTimeLabel = findViewById(R.id.game_time)

        // Registered before launchGame loads any page. The callback sets serverTimeMilis before
        // raising the flag that the tick checks.
        mCasinoGameLauncher.addJavascriptInterface(GamePlayServerTimeBridge(object :GamePlayServerTimeBridge.ServerTimeListener{
            override fun onServerTimeRetrieved(serverTimeReadable: String) {
                serverTimeMilis = parseServerTime(serverTimeReadable)
                serverTimeFetched = true
            }

        }), WRAPPER_SERVER_TIME_TAG)

        // get events from webview close button
        CasinoApp.gameWebListener = object : CasinoWebAppInterface.GameWebListener{
            override fun onClosePopup() {
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Stopped in onPause, so the labels don't tick while the screen is hidden.
        timerHandler.post(updateTextTask)

        mCasinoGameLauncher.onResume()
        // Runs on every resume, so coming back from the permission or location settings screens
        // re-enters the chain.
        checkLocationPermissions()

        initBiometrics()

        CasinoApp.setNetworkStatusListener(networkConnectionListener)
    }

    override fun onPause() {
        super.onPause()

        timerHandler.removeCallbacks(updateTextTask)

        mCasinoGameLauncher.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()

        mCasinoGameLauncher.onDestroy()
    }

    /**
     * Builds a fresh prompt bound to this activity on each resume and stores it with its info on
     * CasinoApp for other code to show. The callbacks turn error, success (with any cipher) and
     * rejection into eventBus events.
     */
    fun initBiometrics() {
        val executor = ContextCompat.getMainExecutor(applicationContext)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                Toast.makeText(applicationContext, "Authentication error: $errString", Toast.LENGTH_SHORT).show()
                CasinoApp.eventBus.post(BiometricAuthenticationFailed)
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                Toast.makeText(applicationContext, "Authentication succeeded!", Toast.LENGTH_SHORT).show()
                CasinoApp.eventBus.post(CasinoApp.Companion.BiometricAuthenticationSucceeded(result.cryptoObject?.cipher))
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                Toast.makeText(applicationContext, "Authentication failed", Toast.LENGTH_SHORT).show()
                CasinoApp.eventBus.post(BiometricAuthenticationRejected)
            }
        }

        val biometricPrompt = BiometricPrompt(this, executor, callback)

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.biometric_dialog_title))
            .setSubtitle(getString(R.string.biometric_dialog_subtitle_encryption))
            .setNegativeButtonText(getString(R.string.biometric_dialog_cancel))
            .setConfirmationRequired(false)
            .build()

        CasinoApp.biometricPrompt = biometricPrompt
        CasinoApp.promptInfo = promptInfo
    }


    /**
     * An empty result array, as when the request is cancelled, counts as a denial and restarts the
     * chain, which shows the permission dialog again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            LocationUtils.REQUEST_CODE_LOCATION_PERMISSION -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) checkLocationServiceAvailability()
                } else {
                    checkLocationPermissions()
                }
            }
        }
    }

    //region content and permissions checks
    private val networkConnectionListener: NetworkConnectionListener = object : NetworkConnectionListener {

        // Only a loss of connection is handled here; regaining it does nothing.
        override fun onAvailabilityChanged(isConnected: Boolean) {
            if (!isConnected) NoNetworkDialog.displayNoNetworkDialog(this@GamePlayActivity)
        }

        override fun onNetworkTypeChanged() {
            // A network type change asks the web app to renew its geolocation.
            triggerGeolocationRenew()
        }

    }

    override fun onBackPressed() {
        // Goes back in web history only while both login cookies are set; otherwise the activity
        // handles back and closes.
        if (mCasinoGameLauncher.canGoBack() && isUserLoggedin())
            mCasinoGameLauncher.goBack()
        else
            super.onBackPressed()
    }

    private fun launchGame() {
        if (!isGameLaunched) {
            mCasinoGameLauncher.startAppWithBaseUrl(mGameUrl)
            mCasinoGameLauncher.setPageLoadingListener(mPageLoadingListener)
            isGameLaunched = true
        }

    }

    /**
     * A first request asks the system. A previous denial or disabled permission sends the user to
     * app settings instead, through requestLocationPermission(true).
     */
    private fun checkLocationPermissions() {
        PermissionUtils.checkPermission(this, ACCESS_FINE_LOCATION, object : PermissionUtils.PermissionAskListener {

            override fun onPermissionGranted() {
                checkLocationServiceAvailability()
            }

            override fun onPermissionRequest() {
                requestLocationPermission(false)
            }

            override fun onPermissionPreviouslyDenied() {
                requestLocationPermission(true)
            }

            override fun onPermissionDisabled() {
                requestLocationPermission(true)
            }

        })
    }

    private fun requestLocationPermission(previouslyDenied: Boolean) {
        LocationServicesDialog.displayPermissionRequestDialog(this, previouslyDenied,
            object : DialogThemed.Companion.OnOptionClickListener {

                override fun onButtonPrimaryPressed() {
                    // With previouslyDenied true, the system dialog is skipped and app settings
                    // open instead.
                    if (!previouslyDenied) LocationUtils.requestLocationPermission(this@GamePlayActivity)
                    else PermissionUtils.openAppSettings(this@GamePlayActivity)
                }

                override fun onButtonSecondaryPressed() {
                    // Declining location closes the game screen, so play never starts without it.
                    finish()
                }

            })
    }

    private fun checkLocationServiceAvailability() {
        // Check if location is enabled
        if (LocationUtils.isLocationEnabled(this)) launchGame() else {
            LocationServicesDialog.displayLocationEnableDialog(this, object : DialogThemed.Companion.OnOptionClickListener {

                override fun onButtonPrimaryPressed() {
                    // The chain resumes through onResume after the user returns from settings.
                    LocationUtils.openLocationSettings(this@GamePlayActivity)
                }

                override fun onButtonSecondaryPressed() {
                    finish()
                }

            })
        }
    }
    //endregion

    private fun getCookie(cookieName: String): String? {
        // Returns the first non-blank value named cookieName among the cookies for web_app_url. A
        // blank match is skipped so a later duplicate can still win, and null means none was
        // found.
        val cookies = cookieManager.getCookies(getString(R.string.web_app_url))
        cookies.forEach { cookie ->
            if (cookie.name() == cookieName) {
                if (!cookie.value().isNullOrBlank()) return cookie.value()
            }
        }
        return null
    }

    private fun isUserLoggedin(): Boolean {
        if (getCookie(AUTH_TOKEN).isNullOrEmpty()) return false
        if (getCookie(LOGIN_TOKEN).isNullOrEmpty()) return false
        return true
    }

    private fun updateServerTime() {
        // Advances before formatting, so the first tick after fetch shows one second past the
        // fetched time.
        serverTimeMilis += 1000
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        // Shown in the device zone: a fetched 08:06:29Z shows as 10:06:30 on the first tick on a
        // UTC+2 device.
        timeFormat.timeZone = TimeZone.getDefault()
        val timeStr = timeFormat.format(serverTimeMilis)
        serverTimeLabel!!.text = getString(R.string.game_popup_current_time_format, timeStr)
    }

    private fun updateUserSessionTime(sessionStartTimeMilis: Long?) {
        // 0 is a missing or unreadable start, which shows no session time.
        sessionStartTimeMilis?.takeIf { it != 0L }?.let {
            val currentTimeMilis =  System.currentTimeMillis()
            // Uses the device clock, so the elapsed time depends on it agreeing with the server
            // that set the cookie.
            val seconds = (currentTimeMilis - sessionStartTimeMilis) / 1000
            val sessionTimeStr = getTimeLabel(seconds)
            sessionTimeLabel!!.text = getString(R.string.game_popup_session_time_format, sessionTimeStr)
        }
    }

    private fun updateGameSessionTime(gameSessionSeconds: Long) {
        val gameTimeStr = getTimeLabel(gameSessionSeconds)
        gameTimeLabel!!.text = getString(R.string.game_popup_game_time_format, gameTimeStr)
    }

    /**
     * Splits seconds into hours, minutes and seconds; for example, 3725 gives 1, 2, 5.
     */
    private fun getTimeLabel(totalSecs: Long) : String {
        val hours = totalSecs / 3600
        val minutes = totalSecs % 3600 / 60
        val seconds = totalSecs % 60

        return getString(R.string.game_popup_time_format, hours, minutes, seconds)
    }

    //region onGeolocationRenew
    /**
     * Calls 'onGeolocationRenew' to web-app via JS
     */
    private fun triggerGeolocationRenew() {
        // WebView calls must run on the main thread, so posting there lets this run from whatever
        // thread the network listener uses.
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                // Posts the message "onGeolocationRenew" to the page's window with target origin
                // '*', where the web app can listen for it.
                val script = "javascript:(function triggerGeoRenew() {" +
                        "window.postMessage('onGeolocationRenew', '*')" +
                        "} )()"
                mCasinoGameLauncher.loadUrl(script)
                Log.e("triggerGeolocationRenew", "triggerGeolocationRenew")
            }
        })
    }
    //endregion


}
