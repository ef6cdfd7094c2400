package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.http.encodeURLPathPart
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

// SombaApi calls that fetch the product list, support settings and contact details
// from the store backend.
// Members used here, declared elsewhere in the object:
//   private fun HttpRequestBuilder.auth()
//   private suspend fun HttpResponse.checked(): HttpResponse
object SombaApi {
    private val base: String = BackendConfig.API_BASE

    private val client = HttpClient(OkHttp) {
        // Non-2xx responses do not throw here, so every call must pass through checked() before
        // body(); otherwise an error payload would be decoded as the expected type.
        expectSuccess = false
        // Unknown response fields are ignored instead of failing decoding, and default-valued
        // properties are left out of encoded bodies.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; encodeDefaults = false }) }
    }

    // ---- Catalog ---------------------------------------------------------------
    suspend fun products(storeId: String): List<Product> =
        client.get("$base/stores/${storeId.encodeURLPathPart()}/products").checked().body()

    // ---- Public store info -----------------------------------------------------
    suspend fun support(): SupportSettings = client.get("$base/support").checked().body()
    /**
     * Sent without auth(), unlike adminContact().
     */
    suspend fun contact(): ContactInfo = client.get("$base/contact").checked().body()

    /** Contact info of the signed-in admin; the request carries the admin auth. */
    suspend fun adminContact(): ContactInfo =
        client.get("$base/admin/contact") { auth() }.checked().body()

}
