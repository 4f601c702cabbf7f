// Stand-in for the SDK backend (SDKConfig.baseUrl), which can't be had here: a small HTTP server on
// 127.0.0.1, port chosen by the OS, that answers POST /config with a MilaviaResponse built from the request.
package com.milavia.quimera.stubs

import com.google.gson.Gson
import com.milavia.quimera.backend.models.Data
import com.milavia.quimera.backend.models.Events
import com.milavia.quimera.backend.models.MilaviaResponse
import com.milavia.quimera.backend.models.Tokens
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

class BackendServer(private val jsonVersion: String, private val eventsList: List<Events>) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Number of /config requests answered. */
    val requests = AtomicInteger()

    /** What SDKConfig.baseUrl is set to. */
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/config") { exchange ->
            val form = exchange.requestBody.bufferedReader().readText().split("&").filter { it.contains("=") }
                .associate { pair -> pair.split("=", limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it[1] } }
            requests.incrementAndGet()
            val sdkV = form["sdk_v"]
            val response = if (sdkV.isNullOrEmpty()) {
                MilaviaResponse(
                    Data(null, null, null, null, null, "400", "Missing field", "sdk_v"),
                    "error", Tokens("", "")
                )
            } else {
                val userId = form["user_id"].takeUnless { it.isNullOrEmpty() } ?: UUID.randomUUID().toString()
                MilaviaResponse(
                    Data(LocalDate.now().toString(), eventsList, jsonVersion, sdkV, userId, null, null, null),
                    "ok", Tokens(UUID.randomUUID().toString(), UUID.randomUUID().toString())
                )
            }
            val body = Gson().toJson(response).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}
