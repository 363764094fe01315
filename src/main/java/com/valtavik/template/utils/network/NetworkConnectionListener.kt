/*
 * Callbacks for connectivity changes; onNetworkTypeChanged passes no new type.
 */
package com.valtavik.template.utils.network

interface NetworkConnectionListener {
    fun onAvailabilityChanged(isConnected: Boolean)
    fun onNetworkTypeChanged()
}
