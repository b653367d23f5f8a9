// Stand-in for the IPTV backend on a loopback port: cc.php serves channels.json; act.php, the licence check, refuses.
package stubs

import com.google.gson.*
import com.sun.net.httpserver.*
import java.io.File
import java.net.*

class IptvBackend : AutoCloseable {
    // Pack id -> its channels, as cc.php sends them
    private val packs = JsonParser.parseString(File("stubs/channels.json").readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://${server.address.hostString}:${server.address.port}/"

    init {
        server.createContext("/nepali/cc.php") { exchange ->
            val channels = packs.get(query(exchange, "pack_id").orEmpty())
            if (channels == null) reply(exchange, 404, JsonObject())
            else reply(exchange, 200, JsonObject().apply { add("chanels", channels) })
        }
        server.createContext("/nepali/act.php") { exchange ->
            val refusal = JsonObject().apply {
                addProperty("status", "0")
                addProperty("msg", "Serial ${query(exchange, "serial")} is not activated")
            }
            reply(exchange, 200, JsonObject().apply { add("authentification", JsonArray().apply { add(refusal) }) })
        }
        server.start()
    }

    private fun query(exchange: HttpExchange, name: String) =
        exchange.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

    private fun reply(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
