package com.valtavik.template.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {

    /**
     * The function checks whether a device is connected to the
     * Internet or offline.
     */
    fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // False when there is no active network, or when one exists but isn't connected.
        return connectivityManager.activeNetworkInfo != null && connectivityManager.activeNetworkInfo!!.isConnected
    }
}
