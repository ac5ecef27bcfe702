/*
 * Runs a small JDK HTTP server for tests and logs every request it receives. Tests fill routes
 * before they trigger a request, and they must close the server afterwards because the port is
 * fixed.
 */
package com.taltavex.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The backend on base_url's port: each path answers what a test put in [routes]; 404 otherwise. */
class TestServer : AutoCloseable {
    /**
     * Keyed by path alone, so query strings never affect which answer is sent. It is a concurrent
     * map because the server thread reads it while the test writes to it.
     */
    val routes = ConcurrentHashMap<String, Pair<Int, ByteArray>>()
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(8765), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            // An entry reads like "GET /files/app.apk " followed by the request body, which is
            // empty for a GET.
            requests += "${exchange.requestMethod} ${exchange.requestURI} $body"
            val (code, bytes) = routes[exchange.requestURI.path] ?: (404 to ByteArray(0))
            // A length of -1 tells HttpExchange there is no body, so a 404 or an empty route sends
            // headers only.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    fun json(path: String, text: String) {
        routes[path] = 200 to text.toByteArray()
    }

    override fun close() = server.stop(0)
}

/** A birth date `years` ago whose next birthday is `inDays` from today. */
fun birthDateIn(inDays: Long, years: Long = 30): String = LocalDate.now().plusDays(inDays).minusYears(years).toString()
