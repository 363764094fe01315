/*
 * Robolectric tests of MainActivity, the lobby screen that hosts the web app in a CasinoWebApp
 * view, along with helpers that BridgesTest reuses. A test builds the activity, takes the web
 * view's WebViewClient, WebChromeClient or a registered JavaScript interface from its shadow, and
 * calls it the way the WebView engine would. It then checks views, started intents, dialogs,
 * cookies, or the script or URL the app sent back. Location is faked in two parts: the
 * LocationManager shadow delivers a fix, and PlacedGeocoder answers it with a chosen address. A
 * fake Android keystore is installed before each test.
 */
package com.valtavik.template.presentation

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import com.valtavik.template.R
import com.valtavik.template.app
import com.valtavik.template.awaitDialog
import com.valtavik.template.awaitStarted
import com.valtavik.template.idleUntil
import com.valtavik.template.nextStarted
import com.valtavik.template.presentation.webView.CasinoWebApp
import com.valtavik.template.presentation.webView.CasinoWebAppInterface
import com.valtavik.template.presentation.webView.bridge.WebWrapperBiometricsAuthBridgeInterface
import com.valtavik.template.press
import com.valtavik.template.shownDialog
import keystore.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.Locale

/**
 * The lobby address used throughout; MainActivity built without an argUrl extra loads it too, as
 * the recreate test shows.
 */
const val LOBBY = "https://casino.example.com/"

/**
 * Builds and resumes MainActivity with the given URL in argUrl, the same extra LandingActivity
 * hands over.
 */
fun lobby(url: String = LOBBY): MainActivity {
    val intent = Intent(app, MainActivity::class.java).putExtra("argUrl", url)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/**
 * Looked up by id on every access, so a recreated activity yields its own view.
 */
val MainActivity.webView: CasinoWebApp get() = findViewById(R.id.web_view_casino)

/** The host's view asking for a new window: its focused link is [href]. */
class NewWindowHost(context: Context, private val href: String) : WebView(context) {
    // A view not attached to a window has no handler of its own; this one returns a main-looper
    // handler rather than null.
    override fun getHandler() = Handler(Looper.getMainLooper())

    // Puts the link in the message's data under the url key, as WebView reports a focused node's
    // href.
    override fun requestFocusNodeHref(hrefMsg: Message?) {
        hrefMsg?.data = Bundle().apply { putString("url", href) }
    }
}

/** The device's geocoder, answering with [address] wherever the fix is. */
@Implements(Geocoder::class)
class PlacedGeocoder {
    /**
     * The coordinates are ignored; a null address yields an empty list, meaning no place was
     * found.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = listOfNotNull(address)

    companion object {
        // The address shared by every lookup; fixAt sets it before each simulated fix.
        var address: Address? = null
    }
}

/**
 * PlacedGeocoder stands in for the platform Geocoder in every test of this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlacedGeocoder::class])
class MainActivityTest {

    /**
     * The platform AndroidKeyStore provider does not exist under Robolectric, so a fake one is
     * registered before each activity is built.
     */
    @Before
    fun installKeystore() = FakeAndroidKeyStore.install()

    @Test
    fun pageLoadsShowTheSpinnerErrorAndRetryAndSetTheCookies() {
        val activity = lobby()
        val web = activity.webView
        val client = shadowOf(web).webViewClient
        val spinner = activity.findViewById<View>(R.id.loading_spinner)
        val error = activity.findViewById<View>(R.id.container_error_loading)
        // Creation loads the lobby URL straight away.
        assertEquals(LOBBY, shadowOf(web).lastLoadedUrl)

        // The start of the first page shows the loading spinner.
        client.onPageStarted(web, LOBBY, null)
        assertEquals(View.VISIBLE, spinner.visibility)
        @Suppress("DEPRECATION")
        client.onReceivedError(web, -2, "offline", LOBBY)
        assertEquals(View.GONE, spinner.visibility)
        assertEquals(View.VISIBLE, error.visibility)

        // Loading another page first makes the retry's reload of the lobby show up as a change of
        // the last loaded URL.
        web.loadUrl("about:blank")
        activity.findViewById<View>(R.id.btn_retry_loading).performClick()
        assertEquals(LOBBY, shadowOf(web).lastLoadedUrl)
        // A new page start hides the error panel, and the finish then hides the spinner.
        client.onPageStarted(web, LOBBY, null)
        assertEquals(View.GONE, error.visibility)
        client.onPageFinished(web, LOBBY)
        assertEquals(View.GONE, spinner.visibility)
        // After the finish, the lobby's cookies include render mode, wrapper and both distribution
        // values, each checked as a substring of the combined cookie string.
        val cookies = CookieManager.getInstance().getCookie(LOBBY)
        listOf("renderMode=Webview", "wrapper=android", "distributionMethod=SelfDistributed", "distributionType=SelfDistributed")
            .forEach { assertTrue(cookies, cookies.contains(it)) }
        // later pages show no spinner
        client.onPageStarted(web, LOBBY + "account", null)
        assertEquals(View.GONE, spinner.visibility)
    }

    @Test
    fun gameUrlOpensTheGameScreen() {
        val activity = lobby()
        val client = shadowOf(activity.webView).webViewClient
        val game = "https://casino.example.com/games/launch/slots-1"
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, game))
        val started = nextStarted()!!
        assertEquals(GamePlayActivity::class.java.name, started.component?.className)
        assertEquals(game, started.getStringExtra("argGameUrl"))
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, LOBBY + "promotions"))
    }

    /**
     * Simulates a GPS fix that geocodes to the given country and state; the coordinates don't
     * matter because PlacedGeocoder ignores them. Idling the main looper runs the queued callbacks
     * before the caller checks the outcome.
     */
    private fun fixAt(country: String, state: String) {
        PlacedGeocoder.address = Address(Locale.US).apply {
            countryCode = country
            adminArea = state
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.2; longitude = -74.7; time = System.currentTimeMillis() })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun fixInASupportedStateSetsTheRegionCookie() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        lobby()
        fixAt("US", "New Jersey")
        // A supported state's fix stores its two-letter code as the X-Region cookie on the lobby
        // URL; for example, New Jersey gives NJ.
        assertTrue(CookieManager.getInstance().getCookie(LOBBY).contains("X-Region=NJ"))
    }

    @Test
    fun stoppingBeforeAFixStopsTheLocationUpdatesUntilTheNextStart() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Paused and stopped before any fix arrives.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        fixAt("US", "New Jersey")
        // The fix is ignored while stopped; getCookie can return null when nothing is stored,
        // hence orEmpty.
        assertFalse(CookieManager.getInstance().getCookie(LOBBY).orEmpty().contains("X-Region"))
        // Restarting listens for fixes again, so the next fix sets the cookie.
        controller.restart()
        fixAt("US", "New Jersey")
        assertTrue(CookieManager.getInstance().getCookie(LOBBY).contains("X-Region=NJ"))
    }

    @Test
    fun aRecreatedLobbyReloadsLaunchesGamesAndLeavesTheOldPageAlone() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val old = controller.get().webView
        // Recreation replaces the activity and its web view; the old view is kept to show it is no
        // longer written to.
        val web = controller.recreate().get().webView
        assertEquals(LOBBY, shadowOf(web).lastLoadedUrl)
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://casino.example.com/games/launch/slots-1"))
        assertEquals(GamePlayActivity::class.java.name, nextStarted()!!.component?.className)
        (shadowOf(web).getJavascriptInterface("FD_AW_NativeBiometrics") as WebWrapperBiometricsAuthBridgeInterface).checkAvailability()
        // The availability answer arrives asynchronously, so the test waits for it on the new
        // view, then checks that the old view never received a script.
        idleUntil { shadowOf(web).lastEvaluatedJavascript != null }
        assertNull(shadowOf(old).lastEvaluatedJavascript)
    }

    @Test
    fun fixOutsideTheUsShowsTheRestrictedDialogUntilAFixInside() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        lobby()
        fixAt("CA", "Ontario")
        // A fix outside the US shows the restricted-area dialog.
        val dialog = awaitDialog("Restricted area", "Try again")
        dialog.press()
        // Try again leaves the dialog up while the location is still outside.
        assertTrue(dialog.isShowing)
        fixAt("US", "Pennsylvania")
        // The next fix in a supported state closes the dialog on its own and sets that state's
        // region cookie.
        assertFalse(dialog.isShowing)
        assertTrue(CookieManager.getInstance().getCookie(LOBBY).contains("X-Region=PA"))
    }

    @Test
    fun lobbyEventsRunTheirPostMessageScripts() {
        val activity = lobby()
        val wrapper = shadowOf(activity.webView).getJavascriptInterface("AndroidWrapper") as CasinoWebAppInterface
        // isWrapper tells the page it is running inside the app.
        assertTrue(wrapper.isWrapper())
        wrapper.onEvent("RELOAD_REQUIRED", "")
        // Each event is answered by loading a javascript postMessage URL, so the test reads the
        // last loaded URL rather than evaluated script. RELOAD_REQUIRED is posted as an object
        // with a type field, and CLOSE_REALITY_CHECK_MODAL as a plain string.
        idleUntil { shadowOf(activity.webView).lastLoadedUrl.contains("window.postMessage({'type': 'RELOAD_REQUIRED'}, '*')") }
        wrapper.onEvent("CLOSE_REALITY_CHECK_MODAL", "")
        idleUntil { shadowOf(activity.webView).lastLoadedUrl.contains("window.postMessage('CLOSE_REALITY_CHECK_MODAL', '*')") }
    }

    @Test
    fun lostConnectionShowsTheNoNetworkDialog() {
        lobby()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(network, wifi)
        // The activity registers exactly one network callback, which the test calls directly.
        val callback = shadowOf(connectivity).networkCallbacks.single()
        callback.onCapabilitiesChanged(network, wifi)
        // A WiFi capabilities report shows no dialog.
        assertNull(shownDialog())
        callback.onLost(network)
        // Losing the network shows the no-connection dialog, and OK closes it.
        awaitDialog("No connection", "OK").press()
        assertNull(shownDialog())
    }

    @Test
    fun backStepsThroughTheHistoryFirst() {
        val activity = lobby()
        // While the web view can go back, back steps its history and the activity stays open; with
        // no history left, back finishes the activity.
        shadowOf(activity.webView).setCanGoBack(true)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.webView).setCanGoBack(false)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newWindowsOpenOtherSitesInTheBrowserAndTheWebAppsOwnPagesInPlace() {
        val activity = lobby()
        val web = activity.webView
        // The user agent gains a suffix with the app version and distribution, and mixed HTTP
        // content is never allowed.
        assertTrue(web.settings.userAgentString.endsWith(" Version/8.0.2 CasinoApp SelfDistributed/6006040"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        val chrome = shadowOf(web).webChromeClient
        val external = "https://www.example.org/responsible-gaming"
        // A tapped link (user gesture true) to another site opens in the browser as a VIEW intent,
        // and the call returns true.
        assertTrue(chrome.onCreateWindow(NewWindowHost(activity, external), false, true, Message()))
        val browser = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(external, browser.dataString)
        // A link on the lobby's host loads in the same web view and starts nothing.
        assertTrue(chrome.onCreateWindow(NewWindowHost(activity, LOBBY + "help"), false, true, Message()))
        assertEquals(LOBBY + "help", shadowOf(web).lastLoadedUrl)
        assertNull(nextStarted())
        // no other site loads next to the bridges: without a tap it doesn't open, with one it opens in the browser
        chrome.onCreateWindow(NewWindowHost(activity, external), false, false, Message())
        assertEquals(LOBBY + "help", shadowOf(web).lastLoadedUrl)
        assertNull(nextStarted())
        chrome.onCreateWindow(NewWindowHost(activity, "https://elsewhere.example.net/"), false, true, Message())
        assertEquals(LOBBY + "help", shadowOf(web).lastLoadedUrl)
        assertEquals("https://elsewhere.example.net/", nextStarted()!!.dataString)
    }

    @Test
    fun loginPagesGetTheRenderModeCookie() {
        val web = lobby().webView
        val login = "https://accounts.example.net/login"
        // Any finished page gets the render-mode cookie for its own URL, even on a host other than
        // the lobby.
        shadowOf(web).webViewClient.onPageFinished(web, login)
        assertTrue(CookieManager.getInstance().getCookie(login).contains("renderMode=Webview"))
    }

    @Test
    fun startFetchesAndLogsTheMessagingToken() {
        lobby()
        // Starting the activity fetches the messaging token and logs it under the Firebase tag;
        // the test only waits for that log line.
        idleUntil { ShadowLog.getLogsForTag("Firebase").any { it.msg.startsWith("FCM registration token: ") } }
    }
}
