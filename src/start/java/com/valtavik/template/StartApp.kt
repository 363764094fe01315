package com.valtavik.template

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import keystore.FakeAndroidKeyStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start command (see README): runs the app in Robolectric as the launcher does. It starts the
 * manifest's MAIN/LAUNCHER activity under the real CasinoApp, with the device's keystore stand-in
 * installed and the update server's files served on this machine, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        FakeAndroidKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        val files = File("stubs/update-server").listFiles()!!.associate { it.name to it.readText() }
        UpdateServer(app, files).use {
            val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(launchIntent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(launcher, launchIntent).setup().get()
            // The landing screen checks for updates on its own thread; wait for what it shows next.
            val started = shadowOf(app)
            val deadline = System.currentTimeMillis() + 15_000
            while (ShadowDialog.getLatestDialog() == null && started.peekNextStartedActivity() == null &&
                System.currentTimeMillis() < deadline
            ) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            println("== screen: ${activity.javaClass.simpleName}")
            printViews(activity.window.decorView)
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
                println("== dialog")
                printViews(dialog.window!!.decorView)
            }
            started.peekNextStartedActivity()?.let { println("== started: ${it.component?.className} ${it.extras}") }
        }
    }

    private fun printViews(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is WebView -> println("web view: ${shadowOf(view).lastLoadedUrl}")
            is TextView -> if (view.text.isNotEmpty()) println("${view.javaClass.simpleName}: ${view.text}")
            is ViewGroup -> (0 until view.childCount).forEach { printViews(view.getChildAt(it)) }
        }
    }
}
