/*
 * Turns a notification-opened broadcast into a launch of MainActivity. The "uri" extra is passed
 * on as "argUrl" or, when that extra is missing or empty, the web_app_url string resource is
 * passed instead. Any exception thrown while starting the activity is printed and swallowed.
 */
package com.valtavik.template

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.valtavik.template.presentation.MainActivity

class AppboyBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Only the action built from this app's own package name is handled; every other broadcast
        // is ignored.
        if (intent.action == context.packageName + ".intent.APPBOY_NOTIFICATION_OPENED") {
            val uri = intent.getStringExtra("uri")
            try {
                if (uri?.isNotEmpty() == true) {
                    val launchIntent = Intent(context, MainActivity::class.java).apply {
                        // NEW_TASK is needed because a receiver's context is not an activity and
                        // cannot start one without it.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        putExtra("argUrl", uri)
                    }
                    context.startActivity(launchIntent)
                } else {
                    val launchIntent = Intent(context, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        putExtra("argUrl", context.getString(R.string.web_app_url))
                    }
                    context.startActivity(launchIntent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
