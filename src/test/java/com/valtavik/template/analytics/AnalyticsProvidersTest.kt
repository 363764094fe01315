/*
 * Checks the analytics providers against the Braze instance of the test app and a Mockito mock of
 * AppsFlyerLib: how Braze renames events and stores attributes, when AppsFlyer adds the player id,
 * and which providers MultiAnalyticsDataProvider forwards an event to.
 */
package com.valtavik.template.analytics

import com.appboy.Appboy
import com.appsflyer.AppsFlyerLib
import com.valtavik.template.analytics.providers.AnalyticsProvider
import com.valtavik.template.analytics.providers.AppsFlyerAnalyticsProvider
import com.valtavik.template.analytics.providers.BrazeAnalyticsProvider
import com.valtavik.template.analytics.providers.MultiAnalyticsDataProvider
import com.valtavik.template.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.mockito.Mockito.verifyNoMoreInteractions
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsProvidersTest {
    /**
     * A getter, so each use looks up the instance for the current app.
     */
    private val appboy get() = Appboy.getInstance(app)

    @Test
    fun brazeRenamesEventKeysAndKeepsAttributeTypes() {
        val braze = BrazeAnalyticsProvider(appboy)
        braze.userEmail("nobody@example.com")
        // An email given before identify leaves currentUser null.
        assertNull(appboy.currentUser)

        braze.identify("u-1")
        braze.userProperty("empty", "")
        braze.user(mapOf("s" to "x", "i" to 1, "l" to 2L, "f" to 1.5f, "d" to 2.5, "b" to true,
            "a" to arrayOf("p", "q"), "skipped" to listOf("r")))
        // The empty-string property and the list value are not stored, while the array is kept as
        // a list.
        assertEquals(mapOf("s" to "x", "i" to 1, "l" to 2L, "f" to 1.5f, "d" to 2.5, "b" to true, "a" to listOf("p", "q")),
            appboy.currentUser!!.customAttributes)

        braze.trackEvent("af_first_purchase", mapOf("amount" to "5"))
        braze.trackEvent("af_custom", emptyMap())
        // drop(1) skips the event logged before this test's calls. The af_ prefix is removed from
        // af_first_purchase, but af_custom keeps its name.
        assertEquals(listOf("first_purchase", "af_custom"), appboy.loggedEvents.drop(1).map { it.name })
    }

    @Test
    fun appsFlyerEventsCarryThePlayerIdUnlessTheCallerGivesOne() {
        val appsFlyer = mock(AppsFlyerLib::class.java)
        val provider = AppsFlyerAnalyticsProvider(appsFlyer, app)
        provider.trackEvent("af_login", mapOf("k" to "v"))
        verify(appsFlyer).logEvent(app, "af_login", mapOf("k" to "v"))
        provider.identify("p-1")
        verify(appsFlyer).setCustomerIdAndLogSession("p-1", app)
        provider.trackEvent("af_deposit", mapOf("k" to "v"))
        // After identify, playerID is added to the caller's values; map equality ignores order.
        verify(appsFlyer).logEvent(app, "af_deposit", mapOf("playerID" to "p-1", "k" to "v"))
        provider.trackEvent("af_deposit", mapOf("playerID" to "other"))
        // A playerID given by the caller is kept as given.
        verify(appsFlyer).logEvent(app, "af_deposit", mapOf("playerID" to "other"))
    }

    @Test
    fun multiSendsEventsOnlyToTheProvidersTheyApplyTo() {
        val appsFlyer = mock(AppsFlyerLib::class.java)
        val multi = MultiAnalyticsDataProvider(BrazeAnalyticsProvider(appboy), AppsFlyerAnalyticsProvider(appsFlyer, app))
        // A Braze-only event reaches Braze as login and makes no AppsFlyer call.
        multi.event("af_login", mapOf("k" to "v"), AnalyticsProvider.Braze)
        assertEquals("login", appboy.loggedEvents.last().name)
        verifyNoMoreInteractions(appsFlyer)
        multi.event("af_view_join", emptyMap(), AnalyticsProvider.AppsFlyer)
        verify(appsFlyer).logEvent(app, "af_view_join", emptyMap())
        assertEquals("login", appboy.loggedEvents.last().name)
        // The Multi value forwards the event to neither provider here.
        multi.event("af_view_ftp", emptyMap(), AnalyticsProvider.Multi)
        verifyNoMoreInteractions(appsFlyer)
        assertEquals("login", appboy.loggedEvents.last().name)
    }
}
