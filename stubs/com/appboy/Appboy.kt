// Stand-in for the Braze (Appboy) marketing service: the served Braze SDK no longer has com.appboy.Appboy.
// It keeps the current user, its attributes and the logged events in memory, so a run can read what was sent.
package com.appboy

import android.content.Context
import com.appboy.models.outgoing.AppboyProperties

class Appboy private constructor(private val application: Context) {

    class LoggedEvent(val name: String, val properties: AppboyProperties?)

    var currentUser: AppboyUser? = null
        private set
    val loggedEvents = mutableListOf<LoggedEvent>()

    fun changeUser(userId: String) {
        if (currentUser?.userId != userId) currentUser = AppboyUser(userId)
    }

    /**
     * Events only go to this in-memory list; the Braze SDK queues them for upload to its servers.
     */
    fun logCustomEvent(name: String, properties: AppboyProperties?) {
        loggedEvents.add(LoggedEvent(name, properties))
    }

    companion object {
        var apiKey: String? = null
            private set
        private var instance: Appboy? = null

        @JvmStatic
        fun configure(context: Context, apiKey: String) {
            this.apiKey = apiKey
        }

        /** One instance for the application. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): Appboy {
            val application = context.applicationContext
            return instance?.takeIf { it.application === application } ?: Appboy(application).also { instance = it }
        }
    }
}

class AppboyUser(val userId: String) {
    var email: String? = null
        private set
    val customAttributes = mutableMapOf<String, Any>()

    /**
     * Any string is stored here; the Braze SDK checks the address and returns whether it was set.
     */
    fun setEmail(email: String) {
        this.email = email
    }

    fun setCustomUserAttribute(key: String, value: String) {
        customAttributes[key] = value
    }
    fun setCustomUserAttribute(key: String, value: Int) {
        customAttributes[key] = value
    }
    fun setCustomUserAttribute(key: String, value: Long) {
        customAttributes[key] = value
    }
    fun setCustomUserAttribute(key: String, value: Float) {
        customAttributes[key] = value
    }
    fun setCustomUserAttribute(key: String, value: Double) {
        customAttributes[key] = value
    }
    fun setCustomUserAttribute(key: String, value: Boolean) {
        customAttributes[key] = value
    }
    fun setCustomAttributeArray(key: String, values: Array<String>) {
        customAttributes[key] = values.toList()
    }
}
