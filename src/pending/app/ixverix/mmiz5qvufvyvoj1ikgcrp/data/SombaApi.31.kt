package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Non-success response from the backend. */
class SombaApiException(val status: Int, message: String) : Exception(message)

/**
 * Client for the Somba backend. Admin endpoints attach the current access
 * token via [auth]; a non-2xx response is raised by [checked].
 */
object SombaApi {
    /**
     * Trailing slashes are stripped so that "$baseUrl/admin/..." never produces a double slash;
     * "host/api/" becomes "host/api".
     */
    private val baseUrl: String = SombaConfig.API_BASE_URL.trimEnd('/')

    /** Returns the current access token, or null if signed out.
     *  Read on every authenticated request. */
    @Volatile
    var authTokenProvider: (() -> String?)? = null

    private val json = Json {
        ignoreUnknownKeys = true
        // Null properties are omitted from encoded bodies, and absent nullable fields decode as
        // null.
        explicitNulls = false
    }

    private val client = HttpClient {
        install(ContentNegotiation) { json(json) }
        // Non-2xx responses must not throw inside Ktor, so that checked() can read the server's
        // error body and map the status.
        expectSuccess = false
    }

    private fun HttpRequestBuilder.auth() {
        // The token is read per request; when it is null, no Authorization header is sent.
        val token = authTokenProvider?.invoke()
        if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
    }

    private fun HttpRequestBuilder.jsonBody(value: Any) {
        contentType(ContentType.Application.Json)
        setBody(value)
    }

    private fun HttpRequestBuilder.jsonBody(value: JsonObject) {
        contentType(ContentType.Application.Json)
        setBody(value)
    }

    /**
     * Returns the response on 2xx, otherwise throws with the server's
     * `message` (or `error`) when present. 401/403 become
     * [UnauthorizedException].
     */
    private suspend fun HttpResponse.checked(): HttpResponse {
        if (status.isSuccess()) return this

        // Any parse failure yields null and falls back to the generic message. This includes a
        // non-JSON body or a non-primitive field.
        val serverMessage = runCatching {
            val obj = body<JsonObject>()
            val msgEl = obj["message"]
            // An array message is joined, so ["a","b"] becomes "a; b".
            val text = when (msgEl) {
                null -> null
                is kotlinx.serialization.json.JsonArray ->
                    msgEl.joinToString("; ") { it.jsonPrimitive.content }
                else -> msgEl.jsonPrimitive.content
            }
            text ?: obj["error"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()

        val status = status.value
        val msg = serverMessage ?: "Request failed (HTTP $status)."
        if (status == 401 || status == 403) {
            throw UnauthorizedException(msg, status)
        }
        throw SombaApiException(status, msg)
    }

    suspend fun adminStores(): List<Store> {
        val response = client.get("$baseUrl/admin/stores") {
            auth()
        }
        return response.checked().body()
    }

    suspend fun createStore(input: StoreInput): Store {
        val response = client.post("$baseUrl/admin/stores") {
            auth()
            jsonBody(input)
        }
        return response.checked().body()
    }

    suspend fun updateStore(id: String, input: StoreInput): Store {
        // The id is encoded as a single path segment, so a "/" or "?" in it cannot change the
        // route.
        val response = client.patch("$baseUrl/admin/stores/${id.encodeURLPathPart()}") {
            auth()
            jsonBody(input)
        }
        return response.checked().body()
    }

    suspend fun setStoreActive(id: String, active: Boolean): Store {
        val response = client.patch("$baseUrl/admin/stores/${id.encodeURLPathPart()}") {
            auth()
            // Only "active" is sent; other store fields are not part of this body.
            jsonBody(buildJsonObject { put("active", active) })
        }
        return response.checked().body()
    }

}
