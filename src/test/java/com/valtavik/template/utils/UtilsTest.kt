/*
 * Robolectric tests that call the utility helpers directly, with platform services supplied by
 * Robolectric shadows. They cover date building and comparison, cookies, state lookup, permission
 * and network checks, and the biometric prompt wrapper. They check what each helper returns, or
 * record its listener callbacks and compare their order.
 */
package com.valtavik.template.utils

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.webkit.CookieManager
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.valtavik.template.app
import com.valtavik.template.bll.SupportedStatesHelper
import com.valtavik.template.idleUntil
import com.valtavik.template.presentation.webView.CasinoBiometricManager
import com.valtavik.template.utils.network.NetworkAvailabilityHandler
import com.valtavik.template.utils.network.NetworkConnectionListener
import okhttp3.Cookie
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Instant
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.KeyGenerator

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @Test
    fun dateBuilderSetsFieldsInItsTimeZoneAndRollsOver() {
        // Months are 1-based, and day 32 of month 1 rolls over to day 1 of month 2, here at
        // 13:10:15 GMT.
        assertEquals(Date.from(Instant.parse("2017-02-01T13:10:15Z")),
            DateBuilder().GMT().date(2017, 1, 32).time(13, 10, 15).buildDate())
        // At an offset of -4 hours, local midnight is 04:00 UTC on the same day.
        assertEquals(Date.from(Instant.parse("2017-01-01T04:00:00Z")),
            DateBuilder().timeZoneOffset(-4).date(2017, 1, 1).time(0, 0, 0).buildDate())
    }

    @Test
    fun dateAndStringExtensions() {
        val past = Date(System.currentTimeMillis() - 60_000)
        val future = Date(System.currentTimeMillis() + 60_000)
        // A null date counts as invalid and therefore past, yet never as in the future.
        assertTrue(null.isInvalidOrInThePast())
        assertTrue(past.isInvalidOrInThePast())
        assertFalse(future.isInvalidOrInThePast())
        assertFalse(null.isInTheFuture())
        assertTrue(future.isInTheFuture())
        // Given a reference date, the check compares against it instead of now, so a reference one
        // millisecond later is no longer "future".
        assertFalse(future.isInTheFuture(Date(future.time + 1)))
        // The infix contains is true when any listed word occurs in the string, and false for an
        // empty list.
        assertTrue("casino lobby" contains arrayOf("poker", "lobby"))
        assertFalse("casino lobby" contains arrayOf())
        // The default Robolectric package manager has no Play Store package installed.
        assertFalse(app.isPlayStoreInstalled())
    }

    @Test
    fun sportsBookCookieListParsesTheStoredCookies() {
        val url = "https://casino.example.com/"
        val cookies = SportsBookCookieManagerImp(CookieManager.getInstance())
        // With nothing stored for the URL, the result is an empty list, not null.
        assertEquals(emptyList<Cookie>(), cookies.getCookieList(url))
        cookies.setCookies(url, arrayOf("a=1", "b=2").map { Cookie.parse(HttpUrl.parse(url)!!, it)!! }.toTypedArray())
        // OkHttp cookies written to the WebView store are read back parsed, in the order they were
        // set.
        assertEquals(listOf("a" to "1", "b" to "2"), cookies.getCookieList(url).map { it.name() to it.value() })
    }

    @Test
    fun supportedStatesAreLookedUpByFullName() {
        // Lookup goes from the full state name to its code; an unsupported state and a code given
        // as input both return null.
        assertEquals("NJ", SupportedStatesHelper.isStateSupported(app, "New Jersey"))
        assertNull(SupportedStatesHelper.isStateSupported(app, "Texas"))
        assertNull(SupportedStatesHelper.isStateSupported(app, "NJ"))
    }

    @Test
    fun permissionChecksTellGrantedRationaleFirstAskAndDisabled() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val outcomes = mutableListOf<String>()
        val listener = object : PermissionUtils.PermissionAskListener {
            override fun onPermissionRequest() { outcomes.add("request") }
            override fun onPermissionPreviouslyDenied() { outcomes.add("denied") }
            override fun onPermissionDisabled() { outcomes.add("disabled") }
            override fun onPermissionGranted() { outcomes.add("granted") }
        }
        // Trace: the first call has no stored flag, so it is a first ask and gives request. The
        // second finds the flag recorded and no rationale, so it gives disabled. With a rationale
        // set the result is denied, and once granted it is granted.
        PermissionUtils.checkPermission(activity, ACCESS_FINE_LOCATION, listener)
        PermissionUtils.checkPermission(activity, ACCESS_FINE_LOCATION, listener)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        PermissionUtils.checkPermission(activity, ACCESS_FINE_LOCATION, listener)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        PermissionUtils.checkPermission(activity, ACCESS_FINE_LOCATION, listener)
        // another permission's first ask is still a first ask
        PermissionUtils.checkPermission(activity, ACCESS_BACKGROUND_LOCATION, listener)
        assertEquals(listOf("request", "disabled", "denied", "granted", "request"), outcomes)
    }

    @Test
    fun networkHandlerReportsOnlyRealChanges() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network: Network = connectivity.activeNetwork!!
        // Sets the new capabilities as the network's current ones too, so the handler's own
        // lookups agree with what it is told.
        fun caps(transport: Int) = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(transport)
            shadowOf(connectivity).setNetworkCapabilities(network, it)
        }
        caps(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        val handler = NetworkAvailabilityHandler(app)
        val reports = mutableListOf<String>()
        handler.setNetworkConnectionListener(object : NetworkConnectionListener {
            override fun onAvailabilityChanged(isConnected: Boolean) { reports.add("connected=$isConnected") }
            override fun onNetworkTypeChanged() { reports.add("type") }
        })
        // Trace: WiFi gives connected=true and a type change after Bluetooth. The first loss gives
        // connected=false, and the repeated loss gives nothing. WiFi again gives only
        // connected=true, since the type is unchanged, and cellular gives only a type change.
        handler.onCapabilitiesChanged(network, caps(NetworkCapabilities.TRANSPORT_WIFI))
        handler.onLost(network)
        handler.onLost(network)
        handler.onCapabilitiesChanged(network, caps(NetworkCapabilities.TRANSPORT_WIFI))
        handler.onCapabilitiesChanged(network, caps(NetworkCapabilities.TRANSPORT_CELLULAR))
        assertEquals(listOf("connected=true", "type", "connected=false", "connected=true", "type"), reports)
        // The result follows the active network info; clearing that info turns it false.
        assertTrue(NetworkUtils.isNetworkConnected(app))
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertFalse(NetworkUtils.isNetworkConnected(app))
    }

    @Test
    fun casinoBiometricManagerAuthenticatesWithTheCipher() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var authenticated: BiometricPrompt.AuthenticationResult? = null
        // The executor runs callbacks on the calling thread.
        val manager = CasinoBiometricManager({ it.run() }, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                authenticated = result
            }
        })
        // Robolectric's default biometric state allows authentication.
        assertEquals(BiometricManager.BIOMETRIC_SUCCESS, manager.biometricAvailable(app))
        manager.setPromptInfo("Sign in", "Confirm", "Cancel")
        // The prompt is given an AES/GCM cipher already initialized for encryption.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance("AES").apply { init(128) }.generateKey())
        manager.authenticate(activity, cipher)
        idleUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // The prompt shows the title from setPromptInfo, and a successful session delivers its
        // result to the callback.
        assertEquals("Sign in", ShadowBiometricPrompt.getCurrentPrompt()!!.title)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idleUntil { authenticated != null }
    }
}
