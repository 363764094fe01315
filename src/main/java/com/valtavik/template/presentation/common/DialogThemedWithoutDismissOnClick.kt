package com.valtavik.template.presentation.common

import android.app.Activity
import android.app.Dialog

class DialogThemedWithoutDismissOnClick {

    companion object {
        interface OnOptionClickListener {
            fun onButtonPrimaryPressed()
            fun onButtonSecondaryPressed()
        }
    }

    /**
     * Returns the dialog unshown; a press calls the listener and leaves the dialog open, and it
     * can't be backed out of.
     */
    fun buildDialog(
        activity: Activity,
        title: String,
        message: String,
        positiveText: String,
        negativeText: String?,
        listener: OnOptionClickListener
    ): Dialog = buildThemedDialog(activity, title, message, positiveText, negativeText,
        { listener.onButtonPrimaryPressed() },
        { listener.onButtonSecondaryPressed() }
    ).apply { setCancelable(false) }
}
