// Stand-in for the shop's server, which can't be had here: a small HTTP server on this machine's
// loopback port that the app's settings (src/main/res/raw/settings.json) point at. It serves the
// endpoints CSService declares from catalog.json beside this file, and records every analytics
// request it receives so tests can read them. Tests and the app's start command run it in-process.
package shop

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

class ShopServer(val port: Int = configuredPort()) {

    /** One request as the server saw it: path, query parameters, the caller's token and the JSON body. */
    data class Request(val method: String, val path: String, val query: Map<String, String>, val token: String?, val body: Map<String, Any?>) {
        fun string(key: String) = (body[key] ?: query[key])?.toString()
        fun double(key: String) = string(key)!!.toDouble()
        fun int(key: String) = double(key).toInt()
    }

    /** An answer with an error status. */
    class Failure(val status: Int, val message: String)

    private class Route(val method: String, val path: Regex, val answer: (Request, MatchResult) -> Any?)

    val gson = Gson()
    val catalog: JsonObject = JsonParser.parseString(File(CATALOG).readText()).asJsonObject
    /** Every request received, oldest first. */
    val requests = CopyOnWriteArrayList<Request>()
    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null
    /** The shop's changing state (cart, customer, orders, ...), as the catalog file starts it. */
    var shop = ShopState(catalog)
        private set

    init {
        route("POST", "/ingest/(attribution|analytics)") { _, _ -> emptyMap<String, Any>() }
        route("POST", "/mobile-analytics") { _, _ -> emptyMap<String, Any>() }
        checkoutRoutes()
        productRoutes()
    }

    /** Answers [method] requests whose path matches [path] (a regex) with what [answer] returns, as JSON. */
    internal fun route(method: String, path: String, answer: (Request, MatchResult) -> Any?) {
        routes += Route(method, Regex(path), answer)
    }

    /** Back to the catalog's state, with no requests recorded. */
    fun reset() = synchronized(this) {
        shop = ShopState(catalog)
        requests.clear()
    }

    /** Requests to an API [path] (below /api/), by [method]. */
    fun calls(method: String, path: String) = requests.filter { it.method == method && it.path == "/api/$path" }

    /** Data-lake events whose element_action is [action]. */
    fun dataLake(action: String) = requests.filter { it.path.startsWith("/ingest/") && it.body["element_action"] == action }

    /** Redshift events of [eventType]. */
    fun redshift(eventType: String) = requests.filter { it.path == "/mobile-analytics" && it.query["eventType"] == eventType }

    fun start(): ShopServer {
        // One server per port: a copy left by another class loader (Robolectric's sandboxes) is stopped.
        (System.getProperties()[RUNNING] as? HttpServer)?.stop(0)
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange -> exchange.use { answer(it) } }
            start()
        }
        System.getProperties()[RUNNING] = server
        return this
    }

    fun stop() {
        server?.stop(0)
        System.getProperties().remove(RUNNING, server)
    }

    private fun answer(exchange: HttpExchange) {
        val uri: URI = exchange.requestURI
        val text = exchange.requestBody.readBytes().decodeToString()
        @Suppress("UNCHECKED_CAST")
        val body = (if (text.isBlank()) null else gson.fromJson(text, Map::class.java) as Map<String, Any?>) ?: emptyMap()
        val query = uri.rawQuery?.split("&")?.associate {
            it.substringBefore("=") to java.net.URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        } ?: emptyMap()
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val request = Request(exchange.requestMethod, uri.path, query, token, body)
        requests += request
        val (status, result) = synchronized(this) {
            routes.firstNotNullOfOrNull { route ->
                route.path.matchEntire(uri.path)?.takeIf { route.method == request.method }?.let { route.answer(request, it) }
            }?.let { if (it is Failure) it.status to mapOf("message" to it.message) else 200 to it }
                ?: (404 to mapOf("message" to "no such endpoint: ${request.method} ${uri.path}"))
        }
        val bytes = result as? ByteArray ?: gson.toJson(result).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (result is ByteArray) MEDIA_TYPES.getValue(uri.path.substringAfterLast('.')) else "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        const val CATALOG = "stubs/shop/catalog.json"
        private const val RUNNING = "shop.stand-in.server"
        private val MEDIA_TYPES = mapOf("png" to "image/png", "m3u8" to "application/vnd.apple.mpegurl", "mp3" to "audio/mpeg")

        /** The port of the API base URL in the app's settings file. */
        fun configuredPort(): Int =
            Regex("localhost:(\\d+)").find(File("src/main/res/raw/settings.json").readText())!!.groupValues[1].toInt()
    }
}
