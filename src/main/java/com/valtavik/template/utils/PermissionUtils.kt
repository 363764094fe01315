package com.valtavik.template.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * This object manages runtime permission query and grant
 */
object PermissionUtils {

    private const val PREFS_FILE_NAME = "preference_permission"
    private const val PREFS_FIRST_TIME_KEY = "is_app_launched_first_time"
    private const val TAG = "PermissionUtils"

    /**
     * Uses PREFS_FIRST_TIME_KEY from shared preference to check
     * application has been launched first time or not for the permission.
     * @param activity Activity
     * @param permission Permission the flag belongs to.
     * @return activityFirst: Boolean
     */
    private fun getApplicationLaunchedFirstTime(activity: Activity, permission: String): Boolean {
        // A missing value reads as true, so a fresh install counts as the first launch.
        val preferences = activity.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
        return preferences.getBoolean("${PREFS_FIRST_TIME_KEY}_$permission", true)
    }

    /**
     * Set application first launch to false by update its shared
     * preference value to false for the permission
     * @param activity Activity
     * @param permission Permission the flag belongs to.
     */
    private fun setApplicationLaunchedFirstTime(activity: Activity, permission: String) {
        val preferences = activity.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putBoolean("${PREFS_FIRST_TIME_KEY}_$permission", false)
        // commit writes synchronously, so the flag is stored before the listener runs.
        editor.commit()
    }

    /**
     * Checks the current state of the provided permission
     * and reports it to the listener.
     *
     * @param activity
     * @param permission Permission to check.
     * @param permissionAskListener Callback that receives the permission state.
     */
    fun checkPermission(
        activity: Activity,
        permission: String?,
        permissionAskListener: PermissionAskListener
    ) {

        // Throws if permission is null.
        if (ContextCompat.checkSelfPermission(
                activity,
                permission!!
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    permission
                )
            ) {
                // Shown when the user has denied the permission before but can still be asked.
                permissionAskListener.onPermissionPreviouslyDenied()
            } else {
                // With no rationale, the permission was either never asked for or permanently
                // denied. The launch flag separates the two cases. Each permission has its own
                // flag, and it is cleared by the first check of that permission that reaches here.
                if (getApplicationLaunchedFirstTime(activity, permission)) {
                    Log.d(TAG, "ApplicationLaunchedFirstTime")
                    setApplicationLaunchedFirstTime(activity, permission)
                    permissionAskListener.onPermissionRequest()
                } else {
                    Log.d(TAG, "onPermissionDisabled")
                    // Reached on every later check that gets no rationale. The user is then
                    // expected to go through openAppSettings.
                    permissionAskListener.onPermissionDisabled()
                }
            }
        } else {
            Log.d(TAG, "Permission already granted")
            permissionAskListener.onPermissionGranted()
        }
    }

    /**
     * When the permission is denied and not asking, it will be redirected to the
     * app settings in order to enable it.
     * @param activity Activity
     */
    fun openAppSettings(activity: Activity) {
        val myAppSettings = Intent(
            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + activity.packageName)
        )
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT)
        // Needed to start the settings screen in its own task.
        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(myAppSettings)
    }

    interface PermissionAskListener {

        /**
         * This method will be called when the app requests permission for the first time.
         */
        fun onPermissionRequest()

        /**
         * This method will be called when a permission is already denied.
		 */
        fun onPermissionPreviouslyDenied()

        /**
         * This method will be called when the permission is disabled from the app.
		 */
        fun onPermissionDisabled()

        /**
         * This method will be called when a permission is granted.
		 */
        fun onPermissionGranted()
    }
}
