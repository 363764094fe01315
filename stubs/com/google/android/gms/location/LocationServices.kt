// Stand-in for Google Play services' fused location provider: there is no Play services app here, so
// updates come from android.location.LocationManager (GPS and network providers).
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.common.api.Api

object LocationServices {
    @JvmField
    val API = Api("LocationServices.API")

    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class LocationRequest private constructor() {
    var priority = PRIORITY_HIGH_ACCURACY
    var interval = 0L

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100

        @JvmStatic
        fun create() = LocationRequest()
    }
}

class LocationResult(val lastLocation: Location)

class LocationAvailability(val isLocationAvailable: Boolean)

open class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
    open fun onLocationAvailability(locationAvailability: LocationAvailability) {}
}

class FusedLocationProviderClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** A null looper delivers on the calling thread's looper, or the main one. */
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?) {
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        listeners.put(callback, listener)?.let { locationManager.removeUpdates(it) }
        val deliveryLooper = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { locationManager.isProviderEnabled(it) }
            .forEach { locationManager.requestLocationUpdates(it, request.interval, 0f, listener, deliveryLooper) }
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }

    private companion object {
        /** Shared by every client, as the one provider of the device is. */
        val listeners = java.util.concurrent.ConcurrentHashMap<LocationCallback, LocationListener>()
    }
}
