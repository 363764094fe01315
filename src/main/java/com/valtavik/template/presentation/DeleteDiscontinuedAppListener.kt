/*
 * Handles the uninstall dialog's buttons: the primary one asks PackageUtils to delete this app's
 * own package by its application ID, and the secondary does nothing.
 */
package com.valtavik.template.presentation

import com.valtavik.template.BuildConfig
import com.valtavik.template.presentation.common.DialogThemed
import com.valtavik.template.utils.PackageUtils

class DeleteDiscontinuedAppListener(private val activity: MainActivity): DialogThemed.Companion.OnOptionClickListener {

    override fun onButtonPrimaryPressed() {
        PackageUtils.deletePackageInstalled(activity, BuildConfig.APPLICATION_ID)
    }

    override fun onButtonSecondaryPressed() {
    }
}
