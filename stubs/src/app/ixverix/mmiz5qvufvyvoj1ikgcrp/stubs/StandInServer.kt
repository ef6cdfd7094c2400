/*
 * Stand-in for the app's backend, for running and testing the app here: the real server can't be had.
 * A small HTTP server on loopback (127.0.0.1 only, the JDK's com.sun.net.httpserver) that answers every call of
 * SombaApi (and the commune search of CommuneGeocoder) from state held in memory, seeded at start from
 * stubs/seed.json. The JSON is the app's own @Serializable models; errors are {"error": "…"} with a 4xx status.
 * Started alone by `stubs/run-server.sh`, in-process by the tests (testing/StandIn.kt) and by ./run-app.sh.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.stubs

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

/** A refusal sent back as {"error": message} with its status. */
class HttpError(val status: Int, message: String) : Exception(message)

fun fail(status: Int, message: String): Nothing = throw HttpError(status, message)

val wire = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true; encodeDefaults = true }

inline fun <reified T> out(value: T): JsonElement = wire.encodeToJsonElement(value)

/** One request: its path parameters, query and body, and the state it runs against. */
class Call(val ex: HttpExchange, val path: Map<String, String>, val query: Map<String, String>, val state: State) {
    val bytes: ByteArray by lazy { ex.requestBody.readBytes() }
    val obj: JsonObject by lazy {
        runCatching { wire.parseToJsonElement(bytes.decodeToString()) as JsonObject }.getOrElse { fail(400, "Requête invalide") }
    }
    inline fun <reified T> body(): T =
        runCatching { wire.decodeFromJsonElement<T>(obj) }.getOrElse { fail(400, "Requête invalide") }
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    fun id(name: String = "id"): Long = path[name]?.toLongOrNull() ?: fail(404, "Introuvable")
}

class StandInServer(val port: Int = 8765, seed: File = seedFile()) {
    val state = State(Seed.read(seed), "http://127.0.0.1:$port")
    private class Route(val method: String, val regex: Regex, val names: List<String>, val handler: Call.() -> Any?)
    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Registers a handler for a path like "/stores/{id}/products". */
    fun route(method: String, pattern: String, handler: Call.() -> Any?) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex("^" + pattern.replace(Regex("\\{\\w+}"), "([^/]+)") + "$")
        routes += Route(method, regex, names, handler)
    }

    init {
        publicRoutes()
        customerRoutes()
        staffRoutes()
        adminRoutes()
    }

    fun start(): StandInServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { handle(it) }
        pool = Executors.newFixedThreadPool(4).also { s.executor = it }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    private fun handle(ex: HttpExchange) {
        var status = 200
        var type = "application/json; charset=utf-8"
        val bytes: ByteArray = try {
            val rawPath = ex.requestURI.rawPath.trimEnd('/').ifEmpty { "/" }
            val query = parseQuery(ex.requestURI.rawQuery)
            val matches = routes.filter { it.regex.matches(rawPath) }
            val route = matches.firstOrNull { it.method == ex.requestMethod } ?: fail(if (matches.isEmpty()) 404 else 405, "Introuvable")
            val values = route.regex.find(rawPath)!!.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
            val call = Call(ex, route.names.zip(values).toMap(), query, state)
            when (val result = synchronized(state) { route.handler(call) }) {
                is ByteArray -> { type = "image/jpeg"; result }
                is JsonElement -> result.toString().encodeToByteArray()
                null -> JsonNull.toString().encodeToByteArray()
                else -> "{}".encodeToByteArray()
            }
        } catch (e: HttpError) {
            status = e.status
            errorBody(e.message ?: "Erreur")
        } catch (e: Exception) {
            status = 500
            errorBody("Erreur du serveur : ${e.message}")
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.responseHeaders.add("Connection", "close")
        ex.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    private fun errorBody(message: String) = out(mapOf("error" to message)).toString().encodeToByteArray()

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { p -> p.substringBefore('=').let { URLDecoder.decode(it, "UTF-8") } to URLDecoder.decode(p.substringAfter('=', ""), "UTF-8") }

    companion object {
        /** stubs/seed.json, or the file named by -Dstandin.seed. */
        fun seedFile(): File = File(System.getProperty("standin.seed") ?: "stubs/seed.json")

        /** Starts a fresh stand-in at the host:port of an address like BuildConfig.API_BASE_URL. */
        fun startAt(baseUrl: String = BuildConfig.API_BASE_URL): StandInServer {
            val uri = URI(baseUrl)
            require(uri.host == "127.0.0.1" || uri.host == "localhost") { "The stand-in listens on loopback only, not at $baseUrl" }
            return StandInServer(if (uri.port > 0) uri.port else 80).start()
        }

        /** Whether something already answers at that address (run-app uses it to start the stand-in only when needed). */
        fun listening(baseUrl: String = BuildConfig.API_BASE_URL): Boolean = runCatching {
            val uri = URI(baseUrl)
            java.net.Socket().use { it.connect(InetSocketAddress(uri.host, uri.port), 300) }
        }.isSuccess

        @JvmStatic fun main(args: Array<String>) {
            val server = startAt(args.firstOrNull() ?: BuildConfig.API_BASE_URL)
            println("Stand-in server at http://127.0.0.1:${server.port} (seed: ${seedFile().absolutePath}). Ctrl-C stops it.")
        }
    }
}
