// Stand-in for Google Play services' Task: a result handed to completion listeners on the main looper,
// as the real tasks do.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> {
    private val listeners = mutableListOf<OnCompleteListener<T>>()
    var isSuccessful = false
        private set
    var result: T? = null
        private set
    /** Nothing fails here: there is no server to refuse. */
    val exception: Exception? = null

    @Synchronized
    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        if (isSuccessful) notify(listener) else listeners.add(listener)
        return this
    }

    @Synchronized
    fun setResult(result: T) {
        this.result = result
        isSuccessful = true
        listeners.forEach { notify(it) }
        listeners.clear()
    }

    private fun notify(listener: OnCompleteListener<T>) {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
    }
}
