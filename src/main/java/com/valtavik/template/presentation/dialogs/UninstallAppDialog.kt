/*
 * Shows a two-button uninstall confirmation through DialogThemed, with the given application name
 * formatted into its message and both presses handed to the caller's listener.
 */
package com.valtavik.template.presentation.dialogs

import android.app.Activity

import com.valtavik.template.R
import com.valtavik.template.presentation.common.DialogThemed

object UninstallAppDialog {
    fun displayUninstallAppDialog(context: Activity,
                                  applicationName: String,
                                  listener: DialogThemed.Companion.OnOptionClickListener) {
        // Each call gets a new DialogThemed, so repeated calls each build their own dialog.
        val dialog = DialogThemed()
        dialog.showDialog(
                context,
                context.getString(R.string.dialog_uninstall_app_title),
                context.getString(R.string.dialog_uninstall_app_message, applicationName),
                context.getString(R.string.dialog_uninstall_app_message_positive_button),
                context.getString(R.string.dialog_uninstall_app_message_negative_button),
                listener)
    }
}
