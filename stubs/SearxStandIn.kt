// A stand-in for searx.space's instance list (and, later, a SearXNG instance), which can't be had
// here: a small HTTP server on a free loopback port, started in-process by the tests and the
// start. It serves instances.json from this folder at searx.space's path.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class SearxStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The server's root, as the app reaches it. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/data/instances.json") { respond(it, File("stubs/instances.json").readText()) }
        server.start()
    }

    private fun respond(exchange: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
