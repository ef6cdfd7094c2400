package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPathPart
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

object SombaApi {
    private val base: String = "https://api.example/api"

    private val client = HttpClient {
        // Unknown response fields are skipped instead of failing decoding, and fields left at
        // their default values are still written into request bodies.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; encodeDefaults = true }) }
    }

    suspend fun loyaltyCards(): List<LoyaltyCard> = client.get("$base/me/loyalty") { auth() }.checked().body()

    /**
     * The store id is path-encoded so an id containing a slash or space stays a single path
     * segment.
     */
    suspend fun saveLoyaltyCard(storeId: String, input: LoyaltyInput): List<LoyaltyCard> =
        client.put("$base/me/loyalty/${storeId.encodeURLPathPart()}") {
            method = HttpMethod.Put
            auth()
            jsonBody(input)
        }.checked().body()

    suspend fun deleteLoyaltyCard(storeId: String): List<LoyaltyCard> =
        client.delete("$base/me/loyalty/${storeId.encodeURLPathPart()}") { auth() }.checked().body()

}
