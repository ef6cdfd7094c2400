package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.content.TextContent
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

object SombaApi {
    private val base = "https://api.example"

    /** Session token of the signed-in user; attached as X-Session-Token when set. */
    @Volatile
    var token: String? = null

    /** Called when the backend rejects the stored token with 401 Unauthorized. */
    var onSessionExpired: (() -> Unit)? = null

    /** Sent as the X-Act-As-Store header when set. */
    @Volatile
    var actAsStoreId: String? = null

    /** Sent as the X-Act-As-Driver header (numeric driver id) when set. */
    @Volatile
    var actAsDriverId: Long? = null

    private val client = HttpClient(Android) {
        // Non-2xx responses do not throw here, so checked() can read the server's error body
        // before raising ApiException.
        expectSuccess = false
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                explicitNulls = false
            })
        }
        install(HttpTimeout) {
            // This caps the whole request, including the 15 s connect.
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 15_000
        }
    }

    private val looseJson = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    private fun HttpRequestBuilder.auth() {
        token?.let { header("X-Session-Token", it) }
    }

    private fun HttpRequestBuilder.storeAuth() {
        auth()
        actAsStoreId?.let { header("X-Act-As-Store", it) }
    }

    private fun HttpRequestBuilder.driverAuth() {
        auth()
        actAsDriverId?.let { header("X-Act-As-Driver", it.toString()) }
    }

    private fun HttpRequestBuilder.jsonBody(value: Any?) {
        contentType(ContentType.Application.Json)
        setBody(value)
    }

    /** Attach a raw JSON object as the request body (keeps ContentNegotiation out of the way). */
    private fun HttpRequestBuilder.jsonBody(value: JsonObject) {
        // A statically typed JsonObject selects this overload, sending its text as-is instead of
        // going through ContentNegotiation.
        setBody(TextContent(value.toString(), ContentType.Application.Json))
    }

    private suspend fun HttpResponse.checked(): HttpResponse {
        if (status.isSuccess()) return this
        // An unparseable or missing error body falls back to a generic message with the status
        // code, e.g. "Erreur du serveur (503)".
        val msg = runCatching { body<ApiError>().error }.getOrNull()
            ?: "Erreur du serveur (${status.value}). Réessayez."
        // The token is cleared before the callback runs, so only the first 401 while signed in
        // fires onSessionExpired; later 401s find token null.
        if (status == HttpStatusCode.Unauthorized && token != null) {
            token = null
            onSessionExpired?.invoke()
        }
        throw ApiException(msg)
    }

    // ── Discovery endpoints ──────────────────────────────────────────────

    suspend fun stores(city: String? = null): List<Store> =
        client.get("$base/stores") {
            // With a null city no parameter is sent, so no city filter applies.
            if (city != null) parameter("city", city)
        }.checked().body()

    suspend fun cities(): List<City> =
        client.get("$base/cities").checked().body()

}
