/*
 * Runs the app under Robolectric with the manifest's application and checks three start-up
 * behaviours: the launch event sent to Braze, how an opened push starts MainActivity, and how the
 * event bus picks threads and passes subscriber failures to CrashLogger. The app, idleUntil,
 * awaitStarted and nextStarted helpers come from TestSupport.
 */
package com.valtavik.template

import android.content.Intent
import android.os.Looper
import com.appboy.Appboy
import com.fanduel.android.core.Subscribe
import com.fanduel.android.core.ThreadType
import com.valtavik.template.presentation.MainActivity
import com.valtavik.template.presentation.webView.CrashLogger
import com.valtavik.template.presentation.webView.VoidCrashReporterImp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun startUpSendsTheLaunchEvent() {
        // Robolectric creates the application before the test body runs, so start-up has already
        // happened; single() fails unless exactly one event was logged.
        assertTrue(app is CasinoApp)
        assertEquals("braze-api-key", Appboy.apiKey)
        val launch = Appboy.getInstance(app).loggedEvents.single()
        assertEquals("app_launch", launch.name)
        assertEquals(mapOf("appVersion" to "8.0.2", "appName" to "Casino"), launch.properties!!.properties)
    }

    @Test
    fun openedPushOpensTheLobbyWithItsUri() {
        val opened = "com.valtavik.template.intent.APPBOY_NOTIFICATION_OPENED"
        app.sendBroadcast(Intent(opened).putExtra("uri", "https://casino.example.com/promotions"))
        assertEquals("https://casino.example.com/promotions", awaitStarted().getStringExtra("argUrl"))
        // With no uri extra, the lobby opens at the web_app_url resource.
        app.sendBroadcast(Intent(opened))
        val started = awaitStarted()
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(app.getString(R.string.web_app_url), started.getStringExtra("argUrl"))
        // An action under another prefix must start nothing. Idling once with a condition that
        // always holds drains pending work before the null check.
        app.sendBroadcast(Intent("com.other.intent.APPBOY_NOTIFICATION_OPENED").putExtra("uri", "https://x.example"))
        idleUntil { true }
        assertNull(nextStarted())
    }

    /**
     * A String event matches both onMain and onAny, since String is a CharSequence; a Number
     * reaches only fail.
     */
    class Subscriber {
        val seen = CopyOnWriteArrayList<String>()

        @Subscribe(thread = ThreadType.Main)
        fun onMain(event: String) {
            seen.add("main $event on ${if (Looper.myLooper() == Looper.getMainLooper()) "main" else "other"}")
        }

        @Subscribe
        fun onAny(event: CharSequence) {
            seen.add("any $event on ${if (Looper.myLooper() == Looper.getMainLooper()) "main" else "other"}")
        }

        @Subscribe
        fun fail(event: Number) {
            throw IllegalStateException("bad $event")
        }
    }

    @Test
    fun busDeliversOnTheNamedThreadsAndHandsSubscriberFailuresToTheCrashLogger() {
        val reported = CopyOnWriteArrayList<Exception>()
        // Delegates every CrashReporter call to VoidCrashReporterImp except logNonFatalException,
        // which collects the exception.
        CrashLogger.install(object : com.valtavik.template.presentation.webView.CrashReporter by VoidCrashReporterImp() {
            override fun logNonFatalException(e: Exception) {
                reported.add(e)
            }
        })
        val subscriber = Subscriber()
        CasinoApp.eventBus.register(subscriber)
        CasinoApp.eventBus.post("hello")
        CasinoApp.eventBus.post(null)
        CasinoApp.eventBus.post(7)
        // Some deliveries run off the main thread, so the test polls rather than idling once.
        idleUntil { subscriber.seen.size == 2 && reported.size == 1 }
        assertEquals(setOf("main hello on main", "any hello on other"), subscriber.seen.toSet())
        // The failure arrives wrapped in InvocationTargetException, with the subscriber's
        // exception as its cause.
        assertEquals("bad 7", (reported.single() as InvocationTargetException).cause?.message)
        // Waits and idles again. Still having two entries means post(null) reached no handler and
        // no handler ran twice.
        Thread.sleep(100)
        idleUntil { true }
        assertEquals(2, subscriber.seen.size)
    }
}
