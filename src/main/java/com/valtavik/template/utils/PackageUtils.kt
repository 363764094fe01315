package com.valtavik.template.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri

object PackageUtils {
    /**
     * Opens the system uninstall screen for the given package.
     */
    fun deletePackageInstalled(activity: Activity, packageName: String) {
        activity.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName")))
    }
}
