/*
 * Tracks whether the active network is Wi-Fi or cellular and reports connection and type changes
 * to one NetworkConnectionListener. The constructor takes a snapshot of the state. Each
 * onCapabilitiesChanged re-reads it through getNetworkType and compares it with the stored flag
 * and last type, while onLost only clears the flag. Listeners hear only changes, never the initial
 * state.
 */
package com.valtavik.template.utils.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class NetworkAvailabilityHandler(private val context: Context) : ConnectivityManager.NetworkCallback() {

    /**
     * Only one listener is held: a new one replaces it, and events before any is set are dropped.
     */
    private var networkConnectionListener: NetworkConnectionListener? = null
    private var connectivityManager: ConnectivityManager? = null

    private var isNetworkConnected = false
    private var networkType: NetworkType = NetworkType.NONE

    init {
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkType = getNetworkType()
        isNetworkConnected = networkType != NetworkType.NONE
    }

    fun setNetworkConnectionListener(networkConnectionListener: NetworkConnectionListener) {
        this.networkConnectionListener = networkConnectionListener
    }

    /**
     * Re-reads the active network rather than using the arguments passed in.
     */
    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        val type = getNetworkType()
        val isConnected = (type != NetworkType.NONE)

        if (isConnected != isNetworkConnected) {
            isNetworkConnected = isConnected
            networkConnectionListener?.onAvailabilityChanged(isConnected)
        }

        // The last real type survives disconnects, so WIFI, NONE, CELLULAR reports a change, but
        // WIFI, NONE, WIFI does not.
        if (type != NetworkType.NONE && type != networkType) {
            networkType = type
            networkConnectionListener?.onNetworkTypeChanged()
        }
    }

    override fun onLost(network: Network) {
        if (isNetworkConnected) {
            isNetworkConnected = false
            networkConnectionListener?.onAvailabilityChanged(false)
        }
    }

    private fun getNetworkType(): NetworkType {
        connectivityManager ?: return NetworkType.NONE
        val activeNetwork = connectivityManager?.activeNetwork ?: return NetworkType.NONE
        val networkCapabilities = connectivityManager?.getNetworkCapabilities(activeNetwork) ?: return NetworkType.NONE

        return when {
            // Wi-Fi wins when both transports exist, and other transports give NONE.
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
            else -> NetworkType.NONE
        }
    }
}
