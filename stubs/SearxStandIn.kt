// A stand-in for searx.space's instance list and for a SearXNG instance, which can't be had here:
// a small HTTP server on a free loopback port, started in-process by the tests and the start. It
// serves instances.json from this folder at searx.space's path, and answers /autocompleter as an
// instance does, with the words of words.txt that start with the query.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class SearxStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The server's root, as the app reaches it. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/data/instances.json") { respond(it, File("stubs/instances.json").readText()) }
        server.createContext("/autocompleter") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split("&")
                .firstOrNull { it.startsWith("q=") }
                ?.let { URLDecoder.decode(it.removePrefix("q="), "UTF-8") }
                .orEmpty()
            val words = File("stubs/words.txt").readLines()
                .filter { it.isNotBlank() && query.isNotEmpty() && it.startsWith(query, ignoreCase = true) }
            respond(exchange, "[${json(query)}, [${words.joinToString(", ") { json(it) }}]]")
        }
        server.start()
    }

    private fun respond(exchange: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun json(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    override fun close() = server.stop(0)
}
