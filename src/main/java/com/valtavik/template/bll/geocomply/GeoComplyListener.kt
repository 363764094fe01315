/*
 * Forwards GeoComply client callbacks to a WebView. When a geolocation is available, it posts
 * JavaScript that dispatches an onGeolocationRetrieved CustomEvent carrying the encrypted string.
 * Failures are ignored, and disabled location services are only logged.
 */
package com.valtavik.template.bll.geocomply

import android.os.Handler
import android.util.Log
import android.webkit.WebView
import com.geocomply.client.GeoComplyClientDeviceConfigListener
import com.geocomply.client.GeoComplyClientListener
import com.geocomply.client.IGeoComplyClient

class GeoComplyListener(private val webView: WebView) : GeoComplyClientListener, GeoComplyClientDeviceConfigListener {
    override fun onGeolocationAvailable(encryptedGeolocation: String?) {
        val geoComplyGeolocation = "javascript:window.dispatchEvent(new CustomEvent('onGeolocationRetrieved', { detail: { encryptedGeolocation: '${encryptedGeolocation}' } }))"
        // A null geolocation makes !! throw here, before the event is posted.
        Log.e("onGeolocationAvailable",encryptedGeolocation!!)
        // WebView calls must run on its UI thread, so the script is posted to the main looper.
        val myHandler = Handler(webView.context.mainLooper)
        myHandler.post {
            webView.loadUrl(geoComplyGeolocation)
        }
    }

    override fun onGeolocationFailed(error: com.geocomply.client.Error?, errorMessage: String?) {}

    override fun onLocationServicesDisabled(locationServiceTypes: MutableSet<IGeoComplyClient.LocationServiceType>?): Boolean {
        Log.e("geoComply","onLocationServicesDisabled")
        // Returns false after only logging the event.
        return false
    }
}
