/*
 * Hosts the casino web app in a CasinoWebApp view and gates it on device location. onCreate loads
 * the base URL and wires the loading, game-launch and lobby callbacks. onStart sets cookies,
 * fetches the messaging token and, when location is on and permitted, starts a Google API client
 * whose connection requests high-accuracy updates. The first nonzero fix is reverse-geocoded: a
 * non-US country shows the blocking location dialog, and a supported state becomes a region
 * cookie. onResume rebuilds the biometric prompt and registers the network listener, publishing
 * the prompt and preferences through CasinoApp statics.
 */
package com.valtavik.template.presentation

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.valtavik.template.BuildConfig
import com.valtavik.template.CasinoApp
import com.valtavik.template.R
import com.valtavik.template.bll.SupportedStatesHelper
import com.valtavik.template.presentation.common.DialogThemedWithoutDismissOnClick
import com.valtavik.template.presentation.common.ProgressView
import com.valtavik.template.presentation.dialogs.LocationServicesDialog
import com.valtavik.template.presentation.dialogs.NoNetworkDialog
import com.valtavik.template.presentation.dialogs.UninstallAppDialog
import com.valtavik.template.presentation.webView.BiometricAuthenticationFailed
import com.valtavik.template.presentation.webView.BiometricAuthenticationRejected
import com.valtavik.template.presentation.webView.CasinoWebApp
import com.valtavik.template.presentation.webView.CasinoWebAppInterface
import com.valtavik.template.presentation.webView.storage.CasinoCookieManager
import com.valtavik.template.presentation.webView.storage.CasinoWebCookie
import com.valtavik.template.utils.LocationUtils
import com.valtavik.template.utils.network.NetworkConnectionListener
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale

/**
 * Top-level and public, so code outside this activity can read it; it is assigned only in
 * onCreate, and reading it before any MainActivity has been created throws
 * UninitializedPropertyAccessException.
 */
lateinit var firebaseAnalytics: FirebaseAnalytics

class MainActivity : AppCompatActivity() {

    /**
     * Holds either the ARG_URL intent extra or the web_app_url string; the retry button reloads
     * this same URL.
     */
    private lateinit var mBaseUrl: String
    private var mBtnRetry: Button? = null
    private var mLoadingSpinner: ProgressView? = null
    private var mCasinoWebApp: CasinoWebApp? = null
    private var mContainerError: ViewGroup? = null
    /**
     * Stays false until the first page finishes loading, so only that first load shows the
     * spinner; later page starts leave it hidden.
     */
    private var isInitialLoadingCompleted = false

    /**
     * Assigned only in startLocationRetrieval; the location callback reads it only after that call
     * has connected this client, and onStop only once it is assigned.
     */
    private lateinit var mGoogleApiClient: GoogleApiClient
    /**
     * Built once and reused, so repeated location checks re-show one dialog instead of stacking
     * new ones.
     */
    private var dialogNoGPSOrUnsupportedArea: Dialog? = null
    /**
     * Created in onCreate before any page load, because the page listener and the cookie helpers
     * below write through it.
     */
    lateinit var cookieManager: CasinoCookieManager

    private val mPageLoadingListener = object : CasinoWebApp.PageLoadingListener {
        override fun onPageStarted(url: String?) {
            mContainerError?.visibility = View.GONE
            if (!isInitialLoadingCompleted) mLoadingSpinner?.visibility = View.VISIBLE
        }

        // Hides the spinner and marks initial loading done even for a null URL, but the
        // identifying cookies are set only when a URL is given.
        override fun onPageLoaded(url: String?) {
            mLoadingSpinner?.visibility = View.GONE

            isInitialLoadingCompleted = true
            url?.let {
                cookieManager.setCookie(url, "renderMode", "Webview")
                cookieManager.setCookie(url, "wrapper", "android")
                cookieManager.setCookie(url, "distributionMethod", getString(R.string.distributionMethod))
                cookieManager.setCookie(url, "distributionType", getString(R.string.distributionMethod))
            }
        }

        // Any page error swaps the content for the error container; the next onPageStarted, for
        // example after a retry, hides it again.
        override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
            mLoadingSpinner?.visibility = View.GONE
            mContainerError?.visibility = View.VISIBLE
        }
    }

    private val mGameLaunchListener = object : CasinoWebApp.GameLaunchListener {
        // Game URLs open in GamePlayActivity instead of this web view.
        override fun onGameLaunchIntent(url: String) {
            GamePlayActivity.startActivity(this@MainActivity, url)
        }
    }

    private val mLocationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // A fix counts only when both coordinates are nonzero: (40.7, -74.0) passes, while
            // (40.7, 0.0) or (0.0, 0.0) is ignored and updates keep arriving until a usable one
            // does.
            if (locationResult.lastLocation != null && locationResult.lastLocation.longitude != 0.0 && locationResult.lastLocation.latitude != 0.0) {
                // The client and the updates are released before the fix is handled, so updates
                // stop after the first usable fix.
                if (mGoogleApiClient.isConnected) mGoogleApiClient.disconnect()
                LocationServices.getFusedLocationProviderClient(this@MainActivity).removeLocationUpdates(this)
                onLocationRetrieved(locationResult.lastLocation)
            }
            super.onLocationResult(locationResult)
        }

        override fun onLocationAvailability(locationAvailability: LocationAvailability) {
            super.onLocationAvailability(locationAvailability)
        }
    }

    private val networkConnectionListener = object : NetworkConnectionListener {
        override fun onAvailabilityChanged(isConnected: Boolean) {
            // Only a loss of connectivity is reported; regaining it and network type changes do
            // nothing here.
            if (!isConnected) NoNetworkDialog.displayNoNetworkDialog(this@MainActivity)
        }

        override fun onNetworkTypeChanged() {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Initialize the Firebase Analytics SDK.
        firebaseAnalytics = Firebase.analytics

        cookieManager = CasinoCookieManager()
        mCasinoWebApp = findViewById(R.id.web_view_casino)
        mLoadingSpinner = findViewById(R.id.loading_spinner)
        mContainerError = findViewById(R.id.container_error_loading)
        mBtnRetry = findViewById(R.id.btn_retry_loading)

        // A URL passed through start() overrides the default web_app_url.
        mBaseUrl = if (intent.hasExtra(ARG_URL)) intent.getStringExtra(ARG_URL).toString() else getString(R.string.web_app_url)

        // Loaded on every create: a recreated activity has a new, empty web view.
        displayCasinoWebApp(mBaseUrl)

        // Retry restarts the web app at mBaseUrl and re-sets both listeners.
        mBtnRetry?.setOnClickListener(View.OnClickListener { displayCasinoWebApp(mBaseUrl) })

        // Replaces any listener CasinoApp held before with one bound to this instance; both
        // methods it calls post to the main looper before touching the web view.
        CasinoApp.casinoLobbyWebListener = object : CasinoWebAppInterface.CasinoLobbyWebListener {
            override fun onLobbyReloadRequested() {
                triggerLobbyRefresh()
            }

            override fun onHideRealityCheckModal() {
                hideRealityCheckModal()
            }
        }

        // Initialization for reading and writing encrypted shared preferences
        initEncryptedSharedPrefs()

        // Runs on every create, so the uninstall dialog for the checked package ID appears each
        // time the activity is created.
        checkAndDeleteDiscontinuedApp()
    }

    /**
     * Initialize biometric authentication prompt
     */
    fun initBiometrics() {
        // The prompt needs a FragmentActivity, and the main executor makes its callbacks run on
        // the UI thread, where the toasts are shown.
        val activity: FragmentActivity = this
        val executor = ContextCompat.getMainExecutor(activity.applicationContext)

        val biometricPrompt =
            BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
                // Each outcome is posted on CasinoApp.eventBus so subscribers can tell an error or
                // cancel, a success carrying the optional cipher, and a rejected biometric apart.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    Toast.makeText(
                        activity.applicationContext, "Authentication error: $errString", Toast.LENGTH_SHORT
                    ).show()

                    CasinoApp.eventBus.post(BiometricAuthenticationFailed)
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    Toast.makeText(
                        activity.applicationContext, "Authentication succeeded!", Toast.LENGTH_SHORT
                    ).show()

                    // The cipher is null when authentication ran without a CryptoObject.
                    CasinoApp.eventBus.post(CasinoApp.Companion.BiometricAuthenticationSucceeded(result.cryptoObject?.cipher))
                }

                // Called for an unrecognized biometric while the prompt stays open, so several
                // rejections can be posted before a final error or success.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Toast.makeText(
                        activity.applicationContext, "Authentication failed", Toast.LENGTH_SHORT
                    ).show()

                    CasinoApp.eventBus.post(BiometricAuthenticationRejected)
                }
            })

        // The negative button text is required because no device-credential fallback is allowed;
        // setConfirmationRequired(false) skips the extra confirm tap after a passive biometric.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.biometric_dialog_title))
            .setSubtitle(getString(R.string.biometric_dialog_subtitle_encryption))
            .setNegativeButtonText(getString(R.string.biometric_dialog_cancel))
            .setConfirmationRequired(false)
            .build()

        // Rebuilt on every onResume and stored globally, so code showing the prompt uses the one
        // bound to the current activity.
        CasinoApp.biometricPrompt = biometricPrompt
        CasinoApp.promptInfo = promptInfo
    }

    /**
     * Initialize reading and writing encrypted shared preferences
     */
    fun initEncryptedSharedPrefs() {
        // The AES-256-GCM master key is kept in the Android Keystore, created on first use and
        // reused afterwards, so earlier values stay readable.
        val masterKey =
            MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC) // Create/retrieve MasterKey

        // Keys are encrypted deterministically with AES-256-SIV so lookups by key still work,
        // values with AES-256-GCM; changing the file name means previously stored data is no
        // longer read.
        val sharedPrefs: SharedPreferences = EncryptedSharedPreferences.create("userdata_shared_prefs_file", masterKey, applicationContext,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

        CasinoApp.encryptedSharedPreferences = sharedPrefs
    }

    /**
     * Runs on every return to the foreground, so location is checked again each time after onStop
     * has removed the updates.
     */
    override fun onStart() {
        super.onStart()
        setStarDustCookie()
        initializeFirebaseToken()
        checkLocationServicesToProceed()
    }

    override fun onResume() {
        // The web view resumes before the superclass here, and onPause pauses it before the
        // superclass too.
        mCasinoWebApp?.onResume()
        super.onResume()
        initBiometrics()
        CasinoApp.setNetworkStatusListener(networkConnectionListener)
    }

    override fun onPause() {
        mCasinoWebApp?.onPause()
        super.onPause()
    }

    /**
     * Location updates that have not yet brought a usable fix stop here; onStart asks again.
     */
    override fun onStop() {
        // isInitialized covers the case where location was off or not permitted and
        // startLocationRetrieval never ran.
        if (::mGoogleApiClient.isInitialized && mGoogleApiClient.isConnected) mGoogleApiClient.disconnect()
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(mLocationCallback)
        super.onStop()
    }

    override fun onDestroy() {
        // The web view's resources are released together with the activity.
        mCasinoWebApp?.onDestroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back navigates the web history first and leaves the activity only when there is none.
        if (mCasinoWebApp != null && mCasinoWebApp!!.canGoBack()) {
            mCasinoWebApp!!.goBack()
        } else {
            super.onBackPressed()
        }
    }

    private fun checkLocationServicesToProceed() {
        // With location on but permission missing nothing happens; with location off the dialog
        // appears, and its primary button runs this check again.
        if (LocationUtils.isLocationEnabled(this)) {
            if (LocationUtils.isLocationPermissionGranted(this)) startLocationRetrieval()
        } else {
            showDialogNoGPSOrRestrictedLocation()
        }
    }

    private fun showDialogNoGPSOrRestrictedLocation() {

        if (dialogNoGPSOrUnsupportedArea == null) {
            dialogNoGPSOrUnsupportedArea = LocationServicesDialog.buildGPSNotAvailableOrRestrictedLocationDialog(
                this, object : DialogThemedWithoutDismissOnClick.Companion.OnOptionClickListener {
                    override fun onButtonPrimaryPressed() {
                        checkLocationServicesToProceed()

                    }

                    override fun onButtonSecondaryPressed() {
                    }
                })
        }

        // show() is skipped while the dialog is visible, so a second trigger leaves it as it is.
        if (!dialogNoGPSOrUnsupportedArea!!.isShowing) dialogNoGPSOrUnsupportedArea!!.show()
    }

    private fun displayCasinoWebApp(url: String) {
        // Used by onCreate and the retry button; each call restarts the web app at the given URL
        // and sets both listeners again.
        mCasinoWebApp?.startAppWithBaseUrl(url)
        mCasinoWebApp?.setPageLoadingListener(mPageLoadingListener)
        mCasinoWebApp?.setGameLaunchListener(mGameLaunchListener)
    }

    private fun initializeFirebaseToken() {

        // Get token
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                // A failed token fetch is only logged; the next onStart tries again.
                Log.w("Firebase", "Fetching FCM registration token failed", task.exception)
                return@OnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            // The token is only logged, after the msg_token_fmt prefix.
            val msg = getString(R.string.msg_token_fmt) + token
            Log.d("Firebase", msg)
        })
    }

    private fun startLocationRetrieval() {
        // Each call builds a new client and replaces the field, so onStop disconnects only the
        // latest one.
        mGoogleApiClient = GoogleApiClient.Builder(this).addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
            override fun onConnected(dataBundle: Bundle?) {
                val mLocationRequest = LocationRequest.create()
                mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                // Asks for a fix every 100 ms at high accuracy; the callback ends the updates at
                // the first usable one.
                mLocationRequest.interval = 100

                // A null looper makes callbacks arrive on the calling thread.
                LocationServices.getFusedLocationProviderClient(this@MainActivity).requestLocationUpdates(mLocationRequest, mLocationCallback, null)
            }

            // Suspension and connection failure are ignored; without onConnected no updates are
            // requested.
            override fun onConnectionSuspended(cause: Int) {}
        })
                .addOnConnectionFailedListener {}
                .addApi(LocationServices.API).build()

        mGoogleApiClient.connect()
    }

    private fun onLocationRetrieved(location: Location) {
        Log.e("onLocationRetrieved", "${location.latitude} ${location.longitude}")
        try {
            val gcd = Geocoder(this, Locale.getDefault())
            // At most one address is requested; an empty result makes addresses[0] throw, and the
            // catch below only prints the trace, leaving any dialog as it was.
            val addresses = gcd.getFromLocation(location.latitude, location.longitude, 1)

            // Compares the ISO country code with Locale.US.country, which is "US": a fix in Canada
            // gives "CA" and shows the blocking dialog.
            if (addresses[0].countryCode != Locale.US.country) {
                showDialogNoGPSOrRestrictedLocation()
            } else {
                if (dialogNoGPSOrUnsupportedArea != null && dialogNoGPSOrUnsupportedArea!!.isShowing) {
                    dialogNoGPSOrUnsupportedArea!!.dismiss()
                }

                // The full state name goes to SupportedStatesHelper; a non-null result becomes the
                // region cookie, while null sets no cookie and shows no dialog.
                val state = addresses[0].adminArea
                Log.e("state", state)
                val stateShort: String? = SupportedStatesHelper.isStateSupported(this, state)
                if (stateShort != null ){
                    setUserRegionCookie(stateShort)
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setUserRegionCookie(state: String) {
        // Set on the web_app_url resource, not on mBaseUrl.
        cookieManager.setCookie(getString(R.string.web_app_url), CasinoWebCookie.COOKIE_USER_REGION, state)
    }

    /**
     * Only two application IDs get this cookie, and it is set again on every onStart.
     */
    private fun setStarDustCookie() {
        // x-allow-stardust
        if (BuildConfig.APPLICATION_ID == "com.stardust.casino" || BuildConfig.APPLICATION_ID == BETFAIR_CASINO_PACKAGE_NAME) {
            cookieManager.setCookie(getString(R.string.web_app_url), CasinoWebCookie.COOKIE_STARDUST, "ZGV2c2FjY2Vzc2FsbG93")
        }
    }

    private fun triggerLobbyRefresh() {
        Handler(mainLooper).post {
            // Posts a RELOAD_REQUIRED object into the page's window; the page's own message
            // listener decides what to do with it.
            mCasinoWebApp?.loadUrl("javascript:(function wrprF() {window.postMessage({'type': 'RELOAD_REQUIRED'}, '*')} )()")
            Log.e("triggerLobbyRefresh", "Triggered")
        }
    }

    private fun hideRealityCheckModal() {
        Handler(mainLooper).post {
            // This message is a plain string, not an object with a type field.
            mCasinoWebApp?.loadUrl("javascript:(function wrprF() {window.postMessage('CLOSE_REALITY_CHECK_MODAL', '*')} )()")
            Log.e("hideRealityCheckModal", "Triggered")
        }
    }

    private fun checkAndDeleteDiscontinuedApp() {
        // Only the package ID checked here shows the uninstall dialog, whose primary button
        // deletes this app's own package.
        if (BuildConfig.APPLICATION_ID == "com.stardust.casino") {
            UninstallAppDialog.displayUninstallAppDialog(this, getString(R.string.app_name), DeleteDiscontinuedAppListener(this))
        }
    }

    companion object {

        // Intent argument:
        private const val ARG_URL = "argUrl"
        const val BETFAIR_CASINO_PACKAGE_NAME = "com.ga.mobile.betfairPlaza"

        /**
         * Static method to start this activity
         *
         * @param caller        caller activity
         * @param webAppUrl     web application to display
         */
        fun start(caller: Activity, webAppUrl: String) {
            // Starts the activity with ARG_URL so that onCreate loads webAppUrl instead of the
            // default.
            val intent = Intent(caller, MainActivity::class.java)
            intent.putExtra(ARG_URL, webAppUrl)
            caller.startActivity(intent)
        }
    }
}
