/*
 * Shows a one-button no-network notice through DialogThemed, with a listener whose callbacks do
 * nothing.
 */
package com.valtavik.template.presentation.dialogs

import android.app.Activity

import com.valtavik.template.R
import com.valtavik.template.presentation.common.DialogThemed

object NoNetworkDialog {

    fun displayNoNetworkDialog(context: Activity) {
        // One button, which only closes the dialog.
        val dialog = DialogThemed()
        dialog.showDialog(
            context,
            context.getString(R.string.dialog_no_network_title),
            context.getString(R.string.dialog_no_network_message),
            context.getString(R.string.dialog_no_network_button),
            null,
            object : DialogThemed.Companion.OnOptionClickListener {
                // Both callbacks are empty, so a press has no effect beyond what DialogThemed does
                // itself, and the caller gets no notice of it.
                override fun onButtonPrimaryPressed() {}

                override fun onButtonSecondaryPressed() {}
            }
        )
    }

}
