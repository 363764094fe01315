/*
 * Bundles a WebView file chooser callback and its parameters, both nullable, into one value that
 * can be passed along.
 */
package com.valtavik.template.presentation

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

data class ShowFileChooserEvent(
    val filePathCallback: ValueCallback<Array<Uri>>?,
    val fileChooserParams: WebChromeClient.FileChooserParams?
)
