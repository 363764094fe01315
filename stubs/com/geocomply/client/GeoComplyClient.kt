// Stand-in for the proprietary GeoComply client SDK, which no registry serves: it reports from the device's
// own location state (location services off, no fix, or a packet made from the request and the last known fix).
package com.geocomply.client

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import android.util.Base64

interface IGeoComplyClient {
    enum class LocationServiceType { GPS, NETWORK }
}

enum class Error { LOCATION_UNAVAILABLE }

interface GeoComplyClientListener {
    fun onGeolocationAvailable(encryptedGeolocation: String?)
    fun onGeolocationFailed(error: Error?, errorMessage: String?)
}

interface GeoComplyClientDeviceConfigListener {
    fun onLocationServicesDisabled(locationServiceTypes: MutableSet<IGeoComplyClient.LocationServiceType>?): Boolean
}

class GeoComplyClient(private val context: Context?) : IGeoComplyClient {
    var license: String? = null
    var userId: String? = null
    val customFields = mutableMapOf<String, String>()
    private var eventListener: GeoComplyClientListener? = null
    private var deviceConfigListener: GeoComplyClientDeviceConfigListener? = null

    fun setEventListener(listener: GeoComplyClientListener) {
        eventListener = listener
    }

    fun setDeviceConfigEventListener(listener: GeoComplyClientDeviceConfigListener) {
        deviceConfigListener = listener
    }

    @SuppressLint("MissingPermission")
    fun requestGeolocation() {
        val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val providers = mapOf(
            LocationManager.GPS_PROVIDER to IGeoComplyClient.LocationServiceType.GPS,
            LocationManager.NETWORK_PROVIDER to IGeoComplyClient.LocationServiceType.NETWORK
        )
        val enabled = providers.keys.filter { locationManager?.isProviderEnabled(it) == true }
        if (enabled.isEmpty()) {
            deviceConfigListener?.onLocationServicesDisabled(providers.values.toMutableSet())
            return
        }
        val fix = try {
            enabled.mapNotNull { locationManager?.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
        if (fix == null) {
            eventListener?.onGeolocationFailed(Error.LOCATION_UNAVAILABLE, "No location fix")
            return
        }
        // The result is the license, user id, session_id field, latitude, longitude and fix time
        // joined by '|' and only Base64-encoded, whereas the GeoComply SDK hands back an encrypted
        // packet.
        val packet = listOf(license, userId, customFields["session_id"], fix.latitude, fix.longitude, fix.time)
            .joinToString("|")
        eventListener?.onGeolocationAvailable(Base64.encodeToString(packet.toByteArray(), Base64.NO_WRAP))
    }
}
