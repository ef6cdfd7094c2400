package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object SombaApi {
    private val base = AppConfig.BACKEND_URL.trimEnd('/')
    private val client = HttpClient(Android) {
        // body() decodes responses through this shared json configuration.
        install(ContentNegotiation) { json(json) }
    }

    suspend fun updateAd(id: Long, input: AdInput): Ad =
        client.patch("$base/admin/ads/$id") {
            auth()
            jsonBody(input)
        }.checked().body()

    /** Admin: suspend (or unsuspend) an ad. */
    suspend fun setAdSuspended(id: Long, suspended: Boolean): Ad =
        client.patch("$base/admin/ads/$id") {
            auth()
            // Only the "suspended" key is sent, while updateAd sends a whole AdInput to the same
            // endpoint.
            jsonBody(buildJsonObject { put("suspended", suspended) })
        }.checked().body()

    /** Admin: mark an ad paid (or unpaid). */
    suspend fun setAdPaid(id: Long, paid: Boolean): Ad =
        client.patch("$base/admin/ads/$id") {
            auth()
            jsonBody(buildJsonObject { put("paid", paid) })
        }.checked().body()

    /** Admin: send a push notification for an ad. */
    suspend fun sendAdPush(id: Long): Ad =
        client.post("$base/admin/ads/$id/push") {
            auth()
        }.checked().body()
}
