package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object SombaApi {
    private val base: String
    private val client: HttpClient

    suspend fun storeAvail(): List<StoreAvail> =
        client.get("$base/store/avail") {
            // Store routes use storeAuth() and admin routes use auth(); keep that pairing.
            storeAuth()
        }.checked().body()

    suspend fun storeAvailAnswer(replyId: Long, answer: StoreAvailAnswer): StoreAvail =
        client.post("$base/store/avail/$replyId") {
            storeAuth()
            jsonBody(answer)
        }.checked().body()

    suspend fun adminAvail(): AdminAvail =
        client.get("$base/admin/avail") {
            auth()
        }.checked().body()

    /**
     * Sends only the flag as a JSON object, e.g. {"partner":true}.
     */
    suspend fun adminAvailPartner(storeId: String, partner: Boolean) {
        // Only checked() sees the response; its body is never read.
        client.patch("$base/admin/avail/stores/$storeId") {
            auth()
            jsonBody(buildJsonObject { put("partner", partner) })
        }.checked()
    }

}
