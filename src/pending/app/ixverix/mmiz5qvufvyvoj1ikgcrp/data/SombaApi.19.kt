package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * HTTP client for the backend. Admin requests are authenticated with [auth],
 * store portal requests with [storeAuth].
 */
object SombaApi {

    /**
     * Unknown response fields are skipped, nulls or unknown enum values fall back to property
     * defaults, and defaults are always sent.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        coerceInputValues = true
    }

    private val base: String = "https://api.example"

    private val client: HttpClient = HttpClient {
        install(ContentNegotiation) { json(json) }
        // Ktor does not throw on non-2xx here, so every call must go through checked() before
        // body().
        expectSuccess = false
    }

    // --- admin settings ---
    suspend fun adminAvailEnabled(enabled: Boolean) {
        // Sends {"availEnabled": true|false}; the response body is never read.
        client.patch("$base/admin/settings") { auth(); jsonBody(buildJsonObject { put("availEnabled", enabled) }) }.checked()
    }

    // --- store portal ---
    suspend fun storeOverview(): StoreOverview = client.get("$base/store/overview") { storeAuth() }.checked().body()
    suspend fun storeSetStatus(orderId: Long, status: String): Order =
        client.patch("$base/store/orders/$orderId") { storeAuth(); jsonBody(StatusBody(status)) }.checked().body()
    suspend fun storeSetLoyaltyCredited(orderId: Long, credited: Boolean): Order =
        client.post("$base/store/orders/$orderId/loyalty") { storeAuth(); jsonBody(buildJsonObject { put("credited", credited) }) }.checked().body()

}
