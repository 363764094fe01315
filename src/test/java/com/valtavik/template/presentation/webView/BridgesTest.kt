/*
 * Robolectric tests of the JavaScript bridges that the lobby's web view registers, each called
 * directly as page script would call it. Before each test a fake keystore is installed and a fresh
 * lobby is opened. A test looks up a bridge by its registered name, calls it, and waits until the
 * app evaluates the expected answer script in the web view, loads a javascript URL, or records the
 * user or event in the Braze (Appboy) SDK. The biometric tests drive the system prompt through
 * ShadowBiometricPrompt.
 */
package com.valtavik.template.presentation.webView

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.biometric.BiometricManager
import com.appboy.Appboy
import com.valtavik.template.CasinoApp
import com.valtavik.template.app
import com.valtavik.template.idleUntil
import com.valtavik.template.presentation.LOBBY
import com.valtavik.template.presentation.lobby
import com.valtavik.template.presentation.webView
import com.valtavik.template.presentation.webView.bridge.AppsflyerBridgeInterface
import com.valtavik.template.presentation.webView.bridge.ThreatMetrixBridgeInterface
import com.valtavik.template.presentation.webView.bridge.WebWrapperAuthBridgeInterface
import com.valtavik.template.presentation.webView.bridge.WebWrapperBiometricsAuthBridgeInterface
import com.valtavik.template.presentation.webView.storage.CasinoCookieManager
import keystore.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class BridgesTest {
    /**
     * The web view of the lobby opened for the current test.
     */
    private lateinit var web: CasinoWebApp

    @Before
    fun openLobby() {
        // The fake keystore has to be in place before the lobby activity and its bridges are
        // created.
        FakeAndroidKeyStore.install()
        web = lobby().webView
    }

    /**
     * Returns the interface registered under name, cast to the expected bridge type.
     */
    private inline fun <reified T> bridge(name: String) = shadowOf(web).getJavascriptInterface(name) as T

    /**
     * Answers arrive asynchronously, so queued work runs until the last evaluated script is
     * exactly the expected one.
     */
    private fun awaitScript(script: String) = idleUntil { shadowOf(web).lastEvaluatedJavascript == script }

    @Test
    fun biometricsAnswerThePageThroughThePrompt() {
        val biometrics = bridge<WebWrapperBiometricsAuthBridgeInterface>("FD_AW_NativeBiometrics")
        biometrics.checkAvailability()
        // With nothing stored yet, availability answers NO_DATA.
        awaitScript("""FD_AW_Biometrics.checkAvailabilityResponse({"biometrics":"NO_DATA","manufacturer":"robolectric"});""")

        // The write only takes effect after a successful prompt; the page is then told SUCCESS,
        // and availability turns to DATA.
        biometrics.writeData("""{"user":"jdoe"}""")
        idleUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        awaitScript("FD_AW_Biometrics.writeDataResponse('SUCCESS');")
        biometrics.checkAvailability("ns")
        awaitScript("""FD_AW_Biometrics.checkAvailabilityResponse({"biometrics":"DATA","manufacturer":"robolectric"});""")

        biometrics.readData()
        idleUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // One failed attempt answers the read with no argument but leaves the prompt open, so a
        // later success still answers with the stored JSON, escaped inside a string literal.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        awaitScript("FD_AW_Biometrics.readDataResponse();")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        awaitScript("""FD_AW_Biometrics.readDataResponse("{\"user\":\"jdoe\"}");""")

        // Clearing needs no prompt and returns availability to NO_DATA.
        biometrics.clearData()
        awaitScript("FD_AW_Biometrics.clearDataResponse('SUCCESS');")
        biometrics.checkAvailability()
        awaitScript("""FD_AW_Biometrics.checkAvailabilityResponse({"biometrics":"NO_DATA","manufacturer":"robolectric"});""")
    }

    @Test
    fun aCancelledPromptAnswersReadWithNothingAndForgetsTheRequest() {
        val biometrics = bridge<WebWrapperBiometricsAuthBridgeInterface>("FD_AW_NativeBiometrics")
        biometrics.writeData("secret")
        idleUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // Cancelling the write prompt sends the empty read response.
        ShadowBiometricPrompt.cancelCurrentSession()
        awaitScript("FD_AW_Biometrics.readDataResponse();")
        // A success event posted on the app's event bus after the cancel finds no pending request,
        // so nothing is written and availability stays NO_DATA.
        CasinoApp.eventBus.post(CasinoApp.Companion.BiometricAuthenticationSucceeded(null))
        biometrics.checkAvailability()
        awaitScript("""FD_AW_Biometrics.checkAvailabilityResponse({"biometrics":"NO_DATA","manufacturer":"robolectric"});""")
    }

    @Test
    fun availabilityWithoutBiometricHardwareIsNotSupported() {
        // With the platform BiometricManager unable to authenticate, the androidx manager reports
        // no hardware, and the bridge answers NOT_SUPPORTED without a manufacturer field.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
            .setCanAuthenticate(false)
        assertEquals(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, BiometricManager.from(app).canAuthenticate())
        bridge<WebWrapperBiometricsAuthBridgeInterface>("FD_AW_NativeBiometrics").checkAvailability()
        awaitScript("""FD_AW_Biometrics.checkAvailabilityResponse({"biometrics":"NOT_SUPPORTED"});""")
    }

    @Test
    fun signInIdentifiesTheUserWithBraze() {
        // The user id comes from the first argument, and email and user name from the JSON profile
        // in the last; all three are also stored as custom attributes.
        bridge<WebWrapperAuthBridgeInterface>("Wrapper").iwaUserSessionCreated(
            "u-42", "auth", "login", "session", """{"UserName":"jdoe","PrimaryEmail":"jdoe@example.com"}""")
        val user = Appboy.getInstance(app).currentUser!!
        assertEquals("u-42", user.userId)
        assertEquals("jdoe@example.com", user.email)
        assertEquals(mapOf("userId" to "u-42", "userEmail" to "jdoe@example.com", "userName" to "jdoe"), user.customAttributes)
    }

    @Test
    fun pageEventsCarryTheDistributionMethodAndState() {
        // The State property is read from the X-Region cookie on the lobby URL.
        CasinoCookieManager().setCookie(LOBBY, "X-Region", "NJ")
        // An af_ event is logged under its name without the prefix. Its JSON values become string
        // properties next to DistributionMethod and State, so 25 becomes "25".
        bridge<AppsflyerBridgeInterface>("FD_AW_AppsflyerAnalytics").logEvent("af_deposit", """{"amount": 25, "currency": "USD"}""")
        val event = Appboy.getInstance(app).loggedEvents.last()
        assertEquals("deposit", event.name)
        assertEquals(
            mapOf("DistributionMethod" to "SelfDistributed", "State" to "NJ", "amount" to "25", "currency" to "USD"),
            event.properties!!.properties
        )
        // Parameters that are not JSON are dropped, leaving only the two common properties.
        bridge<AppsflyerBridgeInterface>("FD_AW_AppsflyerAnalytics").logEvent("af_login", "not json")
        assertEquals(setOf("DistributionMethod", "State"), Appboy.getInstance(app).loggedEvents.last().properties!!.properties.keys)
    }

    @Test
    fun profilingSuccessIsAnsweredToThePage() {
        bridge<ThreatMetrixBridgeInterface>("FD_AW_Wrapper").tmxProfiling("8812")
        // Success is answered with the session id written as a bare number.
        awaitScript("FD_AW_Wrapper.tmxProfilingSuccess(8812);")
    }

    @Test
    fun geolocationPacketReachesThePage() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Permission and a fix are in place before the page asks for a packet.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.2; longitude = -74.7; time = 1000 })
        bridge<CasinoWebAppInterface>("AndroidWrapper").getGeoPacket("license", "u-42", "s-1")
        // The packet is dispatched as an onGeolocationRetrieved CustomEvent through a javascript
        // URL, carrying an encryptedGeolocation string.
        idleUntil { shadowOf(web).lastLoadedUrl.contains("onGeolocationRetrieved', { detail: { encryptedGeolocation: '") }
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("javascript:window.dispatchEvent(new CustomEvent("))
    }
}
