/*
 * Drives GamePlayActivity under Robolectric, started with a game URL extra. It checks that the
 * game loads only once, which actions close the screen, the server, session and game timers, the
 * geolocation renewal on a network change, and when Back steps through the web history. Every test
 * grants fine location before building the activity.
 */
package com.valtavik.template.presentation

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.CookieManager
import android.widget.TextView
import com.valtavik.template.R
import com.valtavik.template.app
import com.valtavik.template.idleUntil
import com.valtavik.template.presentation.webView.CasinoWebApp
import com.valtavik.template.presentation.webView.CasinoWebAppInterface
import com.valtavik.template.presentation.webView.bridge.GamePlayServerTimeBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class GamePlayActivityTest {
    /**
     * Its path holds /games/launch, which WebAppUrlHelper.isGameUrl matches.
     */
    private val gameUrl = "https://casino.example.com/games/launch/slots-1"

    private fun game(): ActivityController<GamePlayActivity> {
        val intent = Intent(app, GamePlayActivity::class.java).putExtra("argGameUrl", gameUrl)
        // setup() takes the activity through create, start and resume, so the first load has
        // already happened when this returns.
        return Robolectric.buildActivity(GamePlayActivity::class.java, intent).setup()
    }

    private val GamePlayActivity.webView: CasinoWebApp get() = findViewById(R.id.web_view_game_launcher)

    private fun GamePlayActivity.label(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun gameLoadsOnceAfterTheChecksAndTheLobbyUrlClosesIt() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val controller = game()
        val activity = controller.get()
        assertEquals(gameUrl, shadowOf(activity.webView).lastLoadedUrl)
        // Overwriting the last loaded URL makes any second load visible: after a pause, a resume
        // and a retry click, it must still be about:blank.
        activity.webView.loadUrl("about:blank")
        controller.pause().resume()
        activity.findViewById<android.view.View>(R.id.btn_retry_loading).performClick()
        assertEquals("about:blank", shadowOf(activity.webView).lastLoadedUrl)

        // Starting a page whose URL contains /lobby finishes the activity.
        shadowOf(activity.webView).webViewClient.onPageStarted(activity.webView, "https://casino.example.com/lobby", null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dismissAndTheWebAppsCloseEventCloseTheGame() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val dismissed = game().get()
        dismissed.findViewById<android.view.View>(R.id.dismiss).performClick()
        assertTrue(dismissed.isFinishing)

        // The AndroidWrapper bridge's GAME_LAUNCHER_CLOSE event, with an empty payload, finishes
        // the screen.
        val closed = game().get()
        (shadowOf(closed.webView).getJavascriptInterface("AndroidWrapper") as CasinoWebAppInterface)
            .onEvent("GAME_LAUNCHER_CLOSE", "")
        assertTrue(closed.isFinishing)
    }

    @Test
    fun timersShowServerSessionAndGameTime() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Instant.toString gives an ISO-8601 start time 90 seconds in the past.
        val sessionStart = Instant.now().minusSeconds(90).toString()
        CookieManager.getInstance().setCookie(LOBBY, "userSessionStartTime=$sessionStart")
        val activity = game().get()
        // Before any tick, the game timer reads zero.
        assertEquals("Game: 00:00:00", activity.label(R.id.game_time))
        (shadowOf(activity.webView).getJavascriptInterface("AndroidSTWrapper") as GamePlayServerTimeBridge)
            .onServerTimeRetrieved("2024-01-01T10:00:00Z")
        // Advancing the main looper by one second runs one tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Game: 00:00:01", activity.label(R.id.game_time))
        val session = activity.label(R.id.session_time)
        // The session began 90 s ago and one tick passed, so it reads about 1:31; the pattern
        // allows 1:30 to 1:59 for slow runs.
        assertTrue(session, session.matches(Regex("Session: 00:01:[3-5]\\d")))
        // The server clock shows the retrieved time plus the one second, formatted in the default
        // time zone.
        val expected = SimpleDateFormat("HH:mm:ss").format(Instant.parse("2024-01-01T10:00:01Z").toEpochMilli())
        assertEquals("Time: $expected", activity.label(R.id.server_time))
    }

    @Test
    fun anUnreadableServerTimeCountsFromZeroAndAnUnreadableSessionStartShowsNoSessionTime() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        CookieManager.getInstance().setCookie(LOBBY, "userSessionStartTime=yesterday")
        val activity = game().get()
        (shadowOf(activity.webView).getJavascriptInterface("AndroidSTWrapper") as GamePlayServerTimeBridge)
            .onServerTimeRetrieved("10 o'clock")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // An unparsable server time counts from epoch 0, so after one tick it shows 1000 ms
        // formatted in the local zone.
        assertEquals("Time: " + SimpleDateFormat("HH:mm:ss").format(1000L), activity.label(R.id.server_time))
        // An unreadable session start leaves the session label empty.
        assertEquals("", activity.label(R.id.session_time))
    }

    @Test
    fun networkTypeChangeAsksThePageToRenewTheGeolocation() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val activity = game().get()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork!!
        // Gives the active network Wi-Fi capabilities, then calls the registered network callback
        // directly; single() fails unless exactly one is registered.
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(network, wifi)
        shadowOf(connectivity).networkCallbacks.single().onCapabilitiesChanged(network, wifi)
        // Polls until the last loaded URL carries the postMessage script.
        idleUntil { shadowOf(activity.webView).lastLoadedUrl.contains("window.postMessage('onGeolocationRenew', '*')") }
    }

    @Test
    fun backStepsThroughTheGameOnlyWithBothTokens() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val activity = game().get()
        // With history available, Back goes back in the web view once both token cookies are set.
        shadowOf(activity.webView).setCanGoBack(true)
        CookieManager.getInstance().setCookie(LOBBY, "X-Auth-Token=a1")
        CookieManager.getInstance().setCookie(LOBBY, "X-Login-Token=l1")
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        // An empty login token counts as missing, so Back closes the activity instead.
        CookieManager.getInstance().setCookie(LOBBY, "X-Login-Token=")
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
