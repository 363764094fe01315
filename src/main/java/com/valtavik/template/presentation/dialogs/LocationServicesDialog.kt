/*
 * Builds the location prompts: a permission request whose message and button depend on the Android
 * version and on an earlier denial, a prompt to turn location services on, and a GPS-unavailable
 * dialog. The first two are shown at once through DialogThemed with a single button. The third is
 * only built, with DialogThemedWithoutDismissOnClick and its own listener type, and then returned.
 */
package com.valtavik.template.presentation.dialogs

import android.app.Activity
import android.app.Dialog
import android.os.Build

import com.valtavik.template.R
import com.valtavik.template.presentation.common.DialogThemed
import com.valtavik.template.presentation.common.DialogThemedWithoutDismissOnClick

object LocationServicesDialog {

    fun displayPermissionRequestDialog(context: Activity,
                                       previouslyDenied: Boolean,
                                       listener: DialogThemed.Companion.OnOptionClickListener) {
        val dialog = DialogThemed()
        dialog.showDialog(
                context,
                context.getString(R.string.dialog_title_location_required),
                context.getString(
                    when {
                        // Q is API 29, and on it and later the texts ask for location all the
                        // time. For example, SDK 30 with previouslyDenied true picks the
                        // after-denied all-the-time message, while SDK 28 with false picks
                        // enable-in-settings.
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                            if (previouslyDenied) R.string.dialog_message_request_location_all_the_time_after_denied
                            else R.string.dialog_message_request_location_all_the_time
                        }
                        else -> {
                            if (previouslyDenied) R.string.dialog_message_request_location_enable_in_settings_previously_denied
                            else R.string.dialog_message_request_location_enable_in_settings
                        }

                    }
                ),
                context.getString(
                    when (previouslyDenied) {
                    // The button text follows only previouslyDenied and not the SDK level: after a
                    // denial it offers to activate location services, otherwise to allow access.
                    true -> R.string.action_activate_location_services
                    false -> R.string.action_allow_access_to_location_services
                    }),
                null,
                listener
        )
    }

    fun displayLocationEnableDialog(context: Activity,
                                    listener: DialogThemed.Companion.OnOptionClickListener) {
        val dialog = DialogThemed()
        dialog.showDialog(
            context,
            context.getString(R.string.dialog_title_location_required),
            context.getString(R.string.dialog_message_enable_location_services),
            context.getString(R.string.action_activate_location_services),
            null,
            listener
        )
    }

    fun buildGPSNotAvailableOrRestrictedLocationDialog(activity: Activity,
                                                       listener: DialogThemedWithoutDismissOnClick.Companion.OnOptionClickListener): Dialog {
        val dialog = DialogThemedWithoutDismissOnClick()
        // The dialog is returned unshown, so the caller owns it and must show and dismiss it. Its
        // message takes the app name as a format argument.
        return dialog.buildDialog(
            activity,
            activity.getString(R.string.dialog_gps_not_available_title),
            activity.getString(R.string.dialog_gps_not_available_message, activity.getString(R.string.app_name)),
            activity.getString(R.string.dialog_gps_not_available_action_button_text),
            null,
            listener
        )
    }
}
