// Stand-in for the proprietary ThreatMetrix (TrustDefender) profiling SDK, which no registry serves:
// profiling completes off the calling thread, TMX_OK once init had an org id, a fingerprint server and a context.
package com.threatmetrix.TrustDefender

import android.content.Context
import java.util.concurrent.TimeUnit

enum class TMXStatusCode { TMX_OK, TMX_NotConfigured }

class TMXConfig {
    internal var orgId: String? = null
    internal var fpServer: String? = null
    internal var context: Context? = null

    fun setOrgId(orgId: String) = apply { this.orgId = orgId }
    fun setFPServer(server: String) = apply { fpServer = server }
    fun setContext(context: Context) = apply { this.context = context }
    /**
     * Ignored here; the ThreatMetrix SDK ends profiling when this timeout passes.
     */
    fun setProfileTimeout(timeout: Int, unit: TimeUnit) = this
    fun setRegisterForLocationServices(register: Boolean) = this
}

class TMXProfilingOptions {
    internal var sessionID: String = ""

    fun setSessionID(sessionID: String) = apply { this.sessionID = sessionID }
}

interface TMXProfilingHandle {
    class Result(val status: TMXStatusCode, val sessionID: String)
}

interface TMXEndNotifier {
    fun complete(result: TMXProfilingHandle.Result)
}

class TMXProfiling private constructor() {
    private var config: TMXConfig? = null

    fun init(config: TMXConfig) {
        this.config = config
    }

    fun profile(options: TMXProfilingOptions, notifier: TMXEndNotifier) {
        // Status rests on the config alone; this stub contacts no fingerprint server, unlike the
        // ThreatMetrix SDK.
        val configured = config?.let { !it.orgId.isNullOrEmpty() && !it.fpServer.isNullOrEmpty() && it.context != null } == true
        val status = if (configured) TMXStatusCode.TMX_OK else TMXStatusCode.TMX_NotConfigured
        Thread { notifier.complete(TMXProfilingHandle.Result(status, options.sessionID)) }.start()
    }

    companion object {
        private val instance = TMXProfiling()

        @JvmStatic
        fun getInstance(): TMXProfiling = instance
    }
}
