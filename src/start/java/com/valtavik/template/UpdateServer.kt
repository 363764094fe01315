package com.valtavik.template

import android.content.Context
import android.net.Uri
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress

/**
 * Serves the update server's files by name on this machine, at the port of app_version_info_url
 * (localhost). A name it does not hold answers 404.
 */
class UpdateServer(context: Context, private val files: Map<String, String>) : Closeable {
    private val server = HttpServer.create(
        InetSocketAddress("localhost", Uri.parse(context.getString(R.string.app_version_info_url)).port), 0
    )

    init {
        server.createContext("/") { exchange ->
            val body = files[exchange.requestURI.path.removePrefix("/")]?.toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
