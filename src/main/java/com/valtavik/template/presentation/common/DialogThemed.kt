package com.valtavik.template.presentation.common

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.valtavik.template.R
import com.valtavik.template.utils.withContentView

/**
 * A dialog from the themed layout: title, message, a primary button and, only when negativeText is
 * not null, a secondary one. Backing out counts as the secondary choice only when that button
 * shows; a dialog with the primary button alone closes on Back and calls nothing.
 */
internal fun buildThemedDialog(
    activity: Activity,
    title: String,
    message: String,
    positiveText: String,
    negativeText: String?,
    onPrimary: (Dialog) -> Unit,
    onSecondary: (Dialog) -> Unit
): Dialog {
    val dialog = Dialog(activity)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.withContentView(R.layout.dialog_themed)
    dialog.findViewById<TextView>(R.id.dialog_title).text = title
    dialog.findViewById<TextView>(R.id.dialog_message).text = message
    dialog.findViewById<Button>(R.id.btn_primary).apply {
        text = positiveText
        setOnClickListener { onPrimary(dialog) }
    }
    if (negativeText != null) {
        dialog.setOnCancelListener { onSecondary(dialog) }
        dialog.findViewById<Button>(R.id.btn_secondary).apply {
            text = negativeText
            visibility = View.VISIBLE
            setOnClickListener { onSecondary(dialog) }
        }
    }
    return dialog
}

class DialogThemed {

    companion object {
        interface OnOptionClickListener {
            fun onButtonPrimaryPressed()
            fun onButtonSecondaryPressed()
        }
    }

    /**
     * Builds and shows the dialog on the activity's UI thread, so it can be called from any thread.
     * A press dismisses the dialog, then calls the listener.
     */
    fun showDialog(
        activity: Activity,
        title: String,
        message: String,
        positiveText: String,
        negativeText: String?,
        listener: OnOptionClickListener
    ) {
        activity.runOnUiThread {
            buildThemedDialog(activity, title, message, positiveText, negativeText,
                { dialog ->
                    dialog.dismiss()
                    listener.onButtonPrimaryPressed()
                },
                { dialog ->
                    dialog.dismiss()
                    listener.onButtonSecondaryPressed()
                }
            ).show()
        }
    }
}
