// Stand-in for Google Play services' GoogleApiClient: there is no Play services app here, so the client
// connects at once and tells its connection callbacks.
package com.google.android.gms.common.api

import android.content.Context
import android.os.Bundle
import com.google.android.gms.common.ConnectionResult

class Api(val name: String)

class GoogleApiClient private constructor(private val callbacks: List<ConnectionCallbacks>) {

    interface ConnectionCallbacks {
        fun onConnected(dataBundle: Bundle?)
        fun onConnectionSuspended(cause: Int)
    }

    fun interface OnConnectionFailedListener {
        fun onConnectionFailed(result: ConnectionResult)
    }

    var isConnected = false
        private set

    fun connect() {
        isConnected = true
        callbacks.forEach { it.onConnected(null) }
    }

    fun disconnect() {
        isConnected = false
    }

    class Builder(context: Context) {
        private val callbacks = mutableListOf<ConnectionCallbacks>()

        fun addConnectionCallbacks(callbacks: ConnectionCallbacks) = apply { this.callbacks.add(callbacks) }
        fun addOnConnectionFailedListener(listener: OnConnectionFailedListener) = this
        fun addApi(api: Api) = this
        fun build() = GoogleApiClient(callbacks.toList())
    }
}
