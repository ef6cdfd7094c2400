package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// This file shows part of the SombaApi object: the admin calls that update drivers,
// toggle driver activity, and read and hide reviews. The rest of the object holds
// the remaining calls and setup.
// Members used here, declared elsewhere in the object:
//   private fun HttpRequestBuilder.auth()
//   private fun HttpRequestBuilder.jsonBody(value: Any)
//   private fun HttpRequestBuilder.jsonBody(value: JsonObject)
//   private suspend fun HttpResponse.checked(): HttpResponse
object SombaApi {
    private val client: HttpClient
    private val base: String

    /**
     * Every call here passes its response through checked() before decoding it with body().
     */
    suspend fun updateDriver(id: Long, input: DriverInput): Driver =
        client.patch("$base/admin/drivers/$id") {
            // The fifth field of the input is sent as null; all others are kept.
            auth(); jsonBody(input.copy(input.component1(), input.component2(), input.component3(), input.component4(), null, input.component6()))
        }.checked().body()

    /**
     * Same path as updateDriver, but the body holds only the "active" key, so none of the
     * DriverInput fields are sent.
     */
    suspend fun setDriverActive(id: Long, active: Boolean): Driver =
        client.patch("$base/admin/drivers/$id") {
            auth(); jsonBody(buildJsonObject { put("active", active) })
        }.checked().body()

    suspend fun adminReviews(): List<AdminReview> =
        client.get("$base/admin/reviews") { auth() }.checked().body()

    /**
     * The body holds only the "hidden" key; the updated review is decoded from the response.
     */
    suspend fun setReviewHidden(id: Long, hidden: Boolean): AdminReview =
        client.patch("$base/admin/reviews/$id") {
            auth(); jsonBody(buildJsonObject { put("hidden", hidden) })
        }.checked().body()

}
