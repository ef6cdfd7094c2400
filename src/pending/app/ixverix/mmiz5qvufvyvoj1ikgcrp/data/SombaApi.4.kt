package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.put
import io.ktor.http.encodeURLPathPart
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object SombaApi {
    private val base = "https://api.example"
    /**
     * One client is created for the whole object and shared by every call, so its connection setup
     * and JSON configuration are made once.
     */
    private val client = HttpClient(Android) {
        install(ContentNegotiation) {
            // Unknown keys are ignored, so a response carrying fields the models don't declare
            // still decodes instead of failing.
            json(Json { ignoreUnknownKeys = true })
        }
    }

    // ---------- Public ----------

    suspend fun storePublicReviews(storeId: String): PublicReviews =
        client.get("$base/stores/${storeId.encodeURLPathPart()}/reviews").checked().body()

    // ---------- Search ----------

    suspend fun search(query: String): List<Product> =
        client.get("$base/search") { parameter("q", query) }.checked().body()

    // ---------- Admin: store & settings ----------

    suspend fun saveContact(info: ContactInfo): ContactInfo =
        client.put("$base/admin/contact") {
            auth()
            // All nine fields are always written to the body; none is omitted.
            jsonBody(buildJsonObject {
                put("phone", info.phone)
                put("whatsapp", info.whatsapp)
                put("email", info.email)
                put("facebook", info.facebook)
                put("tiktok", info.tiktok)
                put("instagram", info.instagram)
                put("website", info.website)
                put("serviceHours", info.serviceHours)
                put("deliveryHours", info.deliveryHours)
            })
        }.checked().body()
}
