package com.valtavik.template

import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until the condition holds; the app's bus and update check also use other threads. */
fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "not reached in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/** Waits for a themed dialog and checks its title and the label of its primary button. */
fun awaitDialog(title: String, primary: String): Dialog {
    idleUntil { shownDialog()?.findViewById<TextView>(R.id.dialog_title)?.text?.toString() == title }
    val dialog = shownDialog()!!
    assertEquals(primary, dialog.findViewById<Button>(R.id.btn_primary).text.toString())
    return dialog
}

fun Dialog.press(buttonId: Int = R.id.btn_primary) {
    findViewById<Button>(buttonId).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun Dialog.message(): String = findViewById<TextView>(R.id.dialog_message).text.toString()

fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

fun awaitStarted(): Intent {
    var intent: Intent? = null
    idleUntil { nextStarted()?.also { intent = it } != null }
    return intent!!
}
