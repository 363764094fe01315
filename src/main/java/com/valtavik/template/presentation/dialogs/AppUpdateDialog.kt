/*
 * Shows the three app-update prompts through DialogThemed. An optional update uses the version
 * info's own message and offers two buttons. A required update offers one button, and a required
 * Play Store update offers one button with the app name formatted into its message. Each call
 * builds a fresh DialogThemed and keeps no state, and button presses go straight to the caller's
 * listener.
 */
package com.valtavik.template.presentation.dialogs

import android.app.Activity

import com.valtavik.template.R
import com.valtavik.template.model.AppVersionInfo
import com.valtavik.template.presentation.common.DialogThemed

object AppUpdateDialog {
    fun displayFlexibleUpdateDialog(
        context: Activity,
        updateInfo: AppVersionInfo,
        listener: DialogThemed.Companion.OnOptionClickListener
    ) {
        val dialog = DialogThemed()

        // The flexible prompt reuses the required-update button texts, and its message comes from
        // updateInfo rather than from a string resource.
        dialog.showDialog(
            context,
            context.getString(R.string.dialog_deprecation_update_available),
            updateInfo.updateMessage,
            context.getString(R.string.dialog_deprecation_update_required_positive),
            context.getString(R.string.dialog_deprecation_update_required_negative),
            listener
        )
    }

    fun displayImmediateUpdateDialog(
        context: Activity,
        listener: DialogThemed.Companion.OnOptionClickListener
    ) {
        val dialog = DialogThemed()

        dialog.showDialog(
            context,
            context.getString(R.string.dialog_deprecation_update_required_title),
            context.getString(R.string.dialog_deprecation_update_required_message),
            context.getString(R.string.dialog_deprecation_update_required_positive),
            null,
            listener
        )
    }

    fun displayImmediateUpdatePlayStoreDialog(
        context: Activity,
        listener: DialogThemed.Companion.OnOptionClickListener
    ) {
        val dialog = DialogThemed()
        // The message resource takes the app name as its format argument.
        dialog.showDialog(
            context,
            context.getString(R.string.dialog_deprecation_update_needed_play_store_title),
            context.getString(
                R.string.dialog_deprecation_update_needed_play_store_message,
                context.getString(R.string.app_name)
            ),
            context.getString(R.string.dialog_deprecation_update_needed_play_store_button),
            null,
            listener
        )
    }
}
