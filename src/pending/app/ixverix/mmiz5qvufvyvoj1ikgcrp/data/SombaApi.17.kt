package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.Json

// This file shows part of the SombaApi object, the availability request calls.
// Members used here but declared elsewhere in the object:
//   private fun HttpRequestBuilder.auth()
//   private suspend fun HttpResponse.checked(): HttpResponse
object SombaApi {
    private val base: String
    private val client: HttpClient

    /**
     * Only availCurrent decodes with this. Unknown fields are ignored, and a null or unknown enum
     * value falls back to the property's default.
     */
    private val looseJson = Json { ignoreUnknownKeys = true; coerceInputValues = true; isLenient = true }


    /** The current availability request, or null when there is none. */
    suspend fun availCurrent(): AvailRequest? {
        val resp = client.request("$base/avail/current") { auth(); method = HttpMethod.Get }
        val text = resp.checked().bodyAsText().trim()
        // An empty body or the JSON literal null both mean there is no current request. Decoding
        // either one would throw, so both return null first.
        if (text.isEmpty() || text == "null") return null
        return looseJson.decodeFromString(AvailRequest.serializer(), text)
    }

    /**
     * These decode through the client's own body handling, not looseJson.
     */
    suspend fun availGet(id: Long): AvailRequest =
        client.request("$base/avail/$id") { auth(); method = HttpMethod.Get }.checked().body()

    suspend fun availCancel(id: Long): AvailRequest =
        client.request("$base/avail/$id/cancel") { method = HttpMethod.Post; auth() }.checked().body()

    suspend fun availRefuse(id: Long, replyId: Long): AvailRequest =
        client.request("$base/avail/$id/replies/$replyId/refuse") { method = HttpMethod.Post; auth() }.checked().body()

}
