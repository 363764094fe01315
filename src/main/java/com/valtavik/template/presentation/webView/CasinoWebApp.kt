/*
 * Hosts the web app in an AdvancedWebView that every constructor sets up the same way: init builds
 * the helper objects, then initWebView configures settings, the clients, the page listener and
 * five JavaScript bridges. Page events pass to the optional PageLoadingListener, and URLs that
 * isGameLaunchHandled accepts go to the GameLaunchListener. Analytics events get the distribution
 * method and, when the cookie exists, the user region added before reaching
 * CasinoApp.analyticsDataProvider. Fraud profiling runs through TMXProfiling and reports its
 * result on CasinoApp.eventBus, and onDestroy unregisters four helpers from that bus before
 * destroying the view.
 */
package com.valtavik.template.presentation.webView

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import com.valtavik.template.CasinoApp
import com.valtavik.template.R
import com.valtavik.template.analytics.providers.AnalyticsProvider
import com.valtavik.template.presentation.webView.bridge.AppsflyerBridgeInterface
import com.valtavik.template.presentation.webView.bridge.ThreatMetrixBridgeInterface
import com.valtavik.template.presentation.webView.bridge.ThreatMetrixUseCase
import com.valtavik.template.presentation.webView.bridge.WebWrapperAuthBridgeInterface
import com.valtavik.template.presentation.webView.bridge.WebWrapperBiometricsAuthBridgeInterface
import com.valtavik.template.presentation.webView.bridge.WrapperWebAuthBridgeUseCase
import com.valtavik.template.presentation.MainActivity
import com.valtavik.template.presentation.webView.storage.CasinoCookieManager
import com.valtavik.template.presentation.webView.storage.CasinoWebCookie
import com.threatmetrix.TrustDefender.TMXConfig
import com.threatmetrix.TrustDefender.TMXEndNotifier
import com.threatmetrix.TrustDefender.TMXProfiling
import com.threatmetrix.TrustDefender.TMXProfilingHandle
import com.threatmetrix.TrustDefender.TMXProfilingOptions

import im.delight.android.webview.AdvancedWebView

import java.util.Locale
import java.util.concurrent.TimeUnit

class CasinoWebApp : AdvancedWebView {

    /**
     * Assigned only in startAppWithBaseUrl, so any read before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mBaseUrl: String
    var mGameLaunchListener: GameLaunchListener? = null
    var mPageLoadingListener: PageLoadingListener? = null
    /**
     * Set in initWebView and read by getState to find the user-region cookie for the analytics
     * "State" field.
     */
    lateinit var cookieManager: CasinoCookieManager
    lateinit var wrapperWebAuthBridgeUseCase: WrapperWebAuthBridgeUseCase
    lateinit var threatMetrixUseCase: ThreatMetrixUseCase
    lateinit var executeEvents: ExecuteEvents
    lateinit var biometrics: Biometrics

    constructor(context: Context) : super(context){init()}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){init()}
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr){init()}


    /**
     * The helpers are created before initWebView, so they already exist when the clients and
     * bridges receive this view.
     */
    private fun init() {
        wrapperWebAuthBridgeUseCase = WrapperWebAuthBridgeUseCase()
        threatMetrixUseCase = ThreatMetrixUseCase()
        executeEvents = ExecuteEvents(this)
        biometrics = Biometrics(context)
        initWebView()
    }

    private fun initWebView() {
        cookieManager = CasinoCookieManager()
        settings.allowContentAccess = true
        settings.allowFileAccess = true
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.loadsImagesAutomatically = true
        // With multiple windows on and automatic window opening allowed, window.open and
        // target=_blank links reach onCreateWindow below instead of navigating this view.
        settings.setSupportMultipleWindows(true)
        settings.javaScriptCanOpenWindowsAutomatically = true
        // An https page may not load http subresources.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.setGeolocationEnabled(true)
        // Default agent extended with app version, app name, distribution method and build number
        settings.userAgentString = settings.userAgentString + " Version/" + "8.0.2" + " " +
            context.getString(R.string.userAgentAppName) + " " +
            context.getString(R.string.distributionMethod) + "/" + "6006040"
        webViewClient = InitWebViewClient(this)
        webChromeClient = object : WebChromeClient() {
                override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                    // requestFocusNodeHref fills this message's data bundle for the focused link,
                    // and the "url" key is read back from it.
                    val href = view?.handler?.obtainMessage()
                    view?.requestFocusNodeHref(href)
                    val url: String? = href?.data?.getString("url")
                    if (url != null) {
                        // Only the web app's own pages load in place, next to the bridges; a tap on any other
                        // address opens it in the browser.
                        if (isUserGesture && (isExternalUrl(url) || !hasWebAppHost(url))) {
                            openLink(url)
                        }else if (hasWebAppHost(url)) {
                            Log.e("onCreateWindow", url)
                            loadUrl(url)
                        }
                        // True is returned without using resultMsg, so no new window is ever
                        // created. For example, with no user gesture and a URL on a foreign host
                        // that is not in the external list, neither branch runs and the request is
                        // simply consumed.
                        return true
                    }
                    // With no link URL the window request is declined.
                    return false
                }
            }

        setListener(context as Activity, object : AdvancedWebView.Listener {
            override fun onPageStarted(url: String?, favicon: Bitmap?) {
                url?.let { Log.e("onPageStarted", it) }
                mPageLoadingListener?.onPageStarted(url)
            }
            override fun onPageFinished(url: String?) {
                url?.let { Log.e("onPageFinished", it) }
                mPageLoadingListener?.onPageLoaded(url)
                if (url!!.lowercase(Locale.getDefault()).trim().contains("/login")) {
                    val cookieManager = CookieManager.getInstance()
                    cookieManager.setCookie(url, "renderMode=Webview")
                }
            }
            override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
                description?.let { Log.e("onPageError", it) }
                if (mPageLoadingListener != null) {
                    mPageLoadingListener!!.onPageError(errorCode, description, failingUrl)
                }
            }

            override fun onDownloadRequested(url: String?, suggestedFilename: String?, mimeType: String?, contentLength: Long, contentDisposition: String?, userAgent: String?) {
                //empty
            }

            override fun onExternalPageRequest(url: String?) {
                //empty
            }
        })

        // Each bridge becomes a global JavaScript object under its tag name, callable from
        // whatever page is loaded in this view.
        addJavascriptInterface(CasinoWebAppInterface(context, this), WRAPPER_TAG)
        addJavascriptInterface(AppsflyerBridgeInterface(this), APPSFLYER_TAG)
        addJavascriptInterface(WebWrapperAuthBridgeInterface(this), AUTH_WRAPPER_TAG)
        addJavascriptInterface(WebWrapperBiometricsAuthBridgeInterface(this), BIOMETRICS_TAG)
        addJavascriptInterface(ThreatMetrixBridgeInterface(this), THREAT_METRIX_TAG)
    }

    /**
     * The email is sent only when present; the user id is always used to identify the user.
     */
    fun sendEventUserData(userId: String, userEmail: String?) {
        CasinoApp.analyticsDataProvider.identify(userId)
        if (userEmail != null) CasinoApp.analyticsDataProvider.userEmail(userEmail)
    }

    fun sendEventUserProperties(userId: String, userEmail: String, userName: String) {
        CasinoApp.analyticsDataProvider.userProperty("userId", userId)
        CasinoApp.analyticsDataProvider.userProperty("userEmail", userEmail)
        CasinoApp.analyticsDataProvider.userProperty("userName", userName)
    }

    /**
     * Keys are written in order: DistributionMethod, then State, then the caller's params. A param
     * with the same key therefore wins; for example params of {"State" to "X"} replace the cookie
     * region. appliesTo is passed through unchanged to the provider.
     */
    fun sendEvent(key: String, params: Map<String, Any> = emptyMap(), vararg appliesTo: AnalyticsProvider) {
        val map = mutableMapOf<String, Any>()
        val distributionMethod = context.getString(R.string.distributionMethod)
        map["DistributionMethod"] = distributionMethod
        val state = getState()
        if (state != null) map["State"] = state
        params.forEach{ entry ->
            map[entry.key] = entry.value
        }
        CasinoApp.analyticsDataProvider.event(key, map, *appliesTo)
    }

    /**
     * The TMX configuration is built and passed to init on every call, then profiling starts right
     * away. Profiling times out after 20 seconds and also registers for location services.
     */
    fun sendThreatMetrixData(sessionId: String) {
        val builder : TMXConfig = TMXConfig().setOrgId(context.getString(R.string.tm_org_id))
            .setFPServer(context.getString(R.string.tm_fingerprint_server))
            .setContext(context)
            .setProfileTimeout(20, TimeUnit.SECONDS)
            .setRegisterForLocationServices(true)
        TMXProfiling.getInstance().init(builder)
        doProfile(sessionId)
    }

    fun doProfile(sessionId: String) {
        val options = TMXProfilingOptions()
        options.setSessionID(sessionId)
        // The result arrives later through CompletionNotifier, which reports it on the event bus
        // instead of returning it here.
        TMXProfiling.getInstance().profile(options, CompletionNotifier())
    }

    /**
     * True only when a listener is set and WebAppUrlHelper says the URL is a game. The listener
     * then takes over the launch. Otherwise false leaves the URL to the caller.
     */
    fun isGameLaunchHandled(url: String): Boolean {
        if (mGameLaunchListener != null && WebAppUrlHelper.isGameUrl(url)) {
            Log.e("override", "Game launch, override")
            mGameLaunchListener!!.onGameLaunchIntent(url)
            return true
        }
        return false
    }

    fun startAppWithBaseUrl(url: String) {
        mBaseUrl = url
        loadUrl(mBaseUrl)
    }

    fun setGameLaunchListener(listener: GameLaunchListener) {
        mGameLaunchListener = listener
    }

    fun setPageLoadingListener(listener: PageLoadingListener) {
        mPageLoadingListener = listener
    }

    /**
     * Receives game URLs from isGameLaunchHandled.
     */
    interface GameLaunchListener {
        fun onGameLaunchIntent(url: String)
    }

    interface PageLoadingListener {
        fun onPageStarted(url: String?)
        fun onPageLoaded(url: String?)
        fun onPageError(errorCode: Int, description: String?, failingUrl: String?)
    }

    /**
     * Posted on CasinoApp.eventBus by CompletionNotifier, each carrying the session id that was
     * profiled.
     */
    data class ThreatMetrixProfilingSuccess(var sessionId: String)
    data class ThreatMetrixProfilingFailure(var sessionId: String)

    public override fun onDestroy() {
        /**
         * The four helpers are unregistered from the bus before the view is destroyed.
         */
        listOf(biometrics, executeEvents, wrapperWebAuthBridgeUseCase, threatMetrixUseCase).forEach { CasinoApp.eventBus.unregister(it) }
        destroy()
        super.onDestroy()
    }

    /**
     * Scans the cookies stored for web_app_url and returns the value of the first cookie named
     * COOKIE_USER_REGION, or null when none exists, in which case sendEvent omits "State".
     */
    private fun getState(): String? {
        cookieManager.getCookies(context.getString(R.string.web_app_url)).forEach { cookie ->
            if (cookie.name() == CasinoWebCookie.COOKIE_USER_REGION) {
                return cookie.value()
            }
        }
        return null
    }
    private class CompletionNotifier : TMXEndNotifier {
        override fun complete(result: TMXProfilingHandle.Result) {
            // Success is decided by comparing the status enum's name with CasinoApp.tmx_status_ok.
            // Every other status posts a failure.
            if (result.status.name == CasinoApp.tmx_status_ok) {
                CasinoApp.eventBus.post(ThreatMetrixProfilingSuccess(result.sessionID))
            } else {
                CasinoApp.eventBus.post(ThreatMetrixProfilingFailure(result.sessionID))
            }
        }
    }

    /**
     * Resolves the activities that can view the URL, drops the one whose package equals
     * MainActivity.BETFAIR_CASINO_PACKAGE_NAME, and targets the first remaining package. If none
     * remains it targets the package "com.android.chrome". Any exception, including a missing
     * target activity, is logged through CrashLogger and swallowed, so the tap does nothing.
     */
    private fun openLink(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            val resInfoList: List<ResolveInfo> = context.packageManager.queryIntentActivities(intent, 0)
            val defaultBrowserExists = resInfoList.filter { it.activityInfo.packageName != MainActivity.BETFAIR_CASINO_PACKAGE_NAME }
            intent.setPackage(if (defaultBrowserExists.isNotEmpty()) defaultBrowserExists[0].activityInfo.packageName else "com.android.chrome")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (ex: Exception) {
            CrashLogger.get().log("Open link error:", "Error on handling $url")
        }
    }

    private fun hasWebAppHost(url: String): Boolean =
        Uri.parse(url).host.equals(Uri.parse(context.getString(R.string.web_app_url)).host, ignoreCase = true)

    private fun isExternalUrl(url: String) : Boolean {
        val list = context.resources.getStringArray(R.array.external_urls).toList()
        list.forEach { item ->
            if (item == url) {
                return true
            }
        }
        return false
    }

}
