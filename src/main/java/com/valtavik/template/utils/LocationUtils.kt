package com.valtavik.template.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Utility class to handle Location permission
 */
object LocationUtils {

    /**
     * request codes of the location permission requests
     */
    const val REQUEST_CODE_LOCATION_PERMISSION = 8801
    /**
     * Each request uses its own code so that onRequestPermissionsResult can tell which request
     * answered.
     */
    const val REQUEST_CODE_LOCATION_PERMISSION_API_30 = 8803

    const val REQUEST_CODE_LOCATION_PERMISSION_API_29 = 8802

    /**
     * Fine and coarse location permissions
     */
    private val mLocationPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION)


    /**
     * check location permission is granted or not
     * @param context Context of activity
     */
    fun isLocationPermissionGranted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    /**
     *
     * Request [Manifest.permission.ACCESS_FINE_LOCATION]
     *
     * For the [.isLocationPermissionGranted] permission on device and
     * shows a dialog box if the permission not granted
     *
     * @param context Activity of context
     */
    fun requestLocationPermission(context: Activity) {

        // The request is the same whether or not a rationale should be shown.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            ActivityCompat.requestPermissions(
                context,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_CODE_LOCATION_PERMISSION
            )
        } else {
            ActivityCompat.requestPermissions(
                context,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_CODE_LOCATION_PERMISSION
            )
        }

    }


    /**
     * check location permission for API 29+ is granted or not
     * @param context Context of activity
     */
    fun isLocationPermissionGrantedAPI29(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) ==
                PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) ==
                PackageManager.PERMISSION_GRANTED

    /**
     *
     * Request API 29+ [Manifest.permission.ACCESS_FINE_LOCATION], [Manifest.permission.ACCESS_COARSE_LOCATION]
     *  and [Manifest.permission.ACCESS_BACKGROUND_LOCATION]
     *
     * @param context Activity of context
     */
    fun requestLocationPermissionAPI29(context: Activity) {

        if (ActivityCompat.shouldShowRequestPermissionRationale(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            // Fine, coarse and background are asked for together in one request.
            ActivityCompat.requestPermissions(
                context,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                REQUEST_CODE_LOCATION_PERMISSION_API_29
            )
        } else {
            ActivityCompat.requestPermissions(
                context,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                REQUEST_CODE_LOCATION_PERMISSION_API_29
            )
        }

    }

    /**
     *
     * First step of the API 30+ request:
     * [Manifest.permission.ACCESS_FINE_LOCATION], [Manifest.permission.ACCESS_COARSE_LOCATION]
     *
     *
     * @param context Activity of context
     */
    fun requestLocationPermissionAPI30FirstPart(context: Activity) {

        if (ActivityCompat.shouldShowRequestPermissionRationale(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            // Uses the API 29 request code, so its result arrives under the same code as
            // requestLocationPermissionAPI29.
            ActivityCompat.requestPermissions(
                context,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION),
                REQUEST_CODE_LOCATION_PERMISSION_API_29
            )
        } else {
            ActivityCompat.requestPermissions(
                context,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION),
                REQUEST_CODE_LOCATION_PERMISSION_API_29
            )
        }

    }


    /**
     * check Background location permission is granted or not
     * @param context Context of activity
     */
    fun isBackgroundLocationPermissionGrantedAPI30(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                PackageManager.PERMISSION_GRANTED


    /**
     *
     * Request API 30+ [Manifest.permission.ACCESS_BACKGROUND_LOCATION]
     *
     *
     * @param context Activity of context
     */
    fun requestLocationPermissionAPI30(context: Activity) {
        // Background location is asked for on its own, separately from the foreground request in
        // requestLocationPermissionAPI30FirstPart.
        ActivityCompat.requestPermissions(
            context,
            arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            REQUEST_CODE_LOCATION_PERMISSION_API_30
        )
    }

    /**
     * By default location in some devices are not enabled. user enable it from settings
     *
     * @param context Context to interact with system services
     * @return [Boolean] true if gps or network provider enabled else false.
     */
    fun isLocationEnabled(context: Context?): Boolean {
        // A missing context is reported as location disabled.
        if (context == null) {
            return false
        }
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gpsEnabled = false
        var networkEnabled = false

        try {
            // If the GPS check throws, the network check is skipped. Both flags then stay false
            // and the method returns false.
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Either provider is enough for the result to be true.
        return gpsEnabled || networkEnabled
    }


    /**
     * Open location settings of system if the [.isLocationEnabled] returns false
     *
     * @param context Activity of context
     */
    fun openLocationSettings(context: Activity) {
        // Only opens the screen. Whether the user turns location on must be checked again with
        // isLocationEnabled.
        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }
}
