// Replacement of im.delight.android.webview.AdvancedWebView, which no registry reached here serves:
// a WebView that reports page start, finish and errors to a Listener, written from this project's callers.
package im.delight.android.webview

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

open class AdvancedWebView : WebView {

    interface Listener {
        fun onPageStarted(url: String?, favicon: Bitmap?)
        fun onPageFinished(url: String?)
        fun onPageError(errorCode: Int, description: String?, failingUrl: String?)
        /**
         * Nothing here calls onDownloadRequested or onExternalPageRequest, while the library
         * reports downloads and links outside its permitted hostnames through them.
         */
        fun onDownloadRequested(url: String?, suggestedFilename: String?, mimeType: String?, contentLength: Long, contentDisposition: String?, userAgent: String?)
        fun onExternalPageRequest(url: String?)
    }

    private var listener: Listener? = null
    /** The client set by the app; every callback is handed on to it after the listener is told. */
    private var client = WebViewClient()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        super.setWebViewClient(ListenerClient())
    }

    fun setListener(activity: Activity, listener: Listener) {
        this.listener = listener
    }

    override fun setWebViewClient(client: WebViewClient) {
        this.client = client
    }

    /**
     * Only the listener is dropped; the library's onDestroy also destroys the WebView, which this
     * stub leaves to the caller.
     */
    open fun onDestroy() {
        listener = null
    }

    private inner class ListenerClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            listener?.onPageStarted(url, favicon)
            client.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            listener?.onPageFinished(url)
            client.onPageFinished(view, url)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) {
                listener?.onPageError(error.errorCode, error.description?.toString(), request.url.toString())
            }
            client.onReceivedError(view, request, error)
        }

        @Deprecated("Deprecated in Java")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            listener?.onPageError(errorCode, description, failingUrl)
            @Suppress("DEPRECATION")
            client.onReceivedError(view, errorCode, description, failingUrl)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            client.shouldOverrideUrlLoading(view, request)

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
            client.shouldOverrideUrlLoading(view, url)
    }
}
