package com.valtavik.template.presentation.dialogs

import android.app.Activity

/**
 * Has the same Activity-taking shape as the other dialog helpers here.
 */
object NoNetworkDialog {

    fun displayNoNetworkDialog(context: Activity) {
    }

}
