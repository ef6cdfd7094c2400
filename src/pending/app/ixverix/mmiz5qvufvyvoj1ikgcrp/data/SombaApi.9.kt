package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse

// This excerpt is one part of the object SombaApi. It holds the suspending calls that
// delete a promo, load ads, log in and register, and the fields they use.
// Members used here but declared in other parts of the object:
//   private fun HttpRequestBuilder.auth()
//   private fun HttpRequestBuilder.storeAuth()
//   private fun HttpRequestBuilder.jsonBody(value: Any)
//   private fun HttpRequestBuilder.jsonBody(value: JsonObject)
//   private suspend fun HttpResponse.checked(): HttpResponse
// The fields below are initialized in another part of the object.
object SombaApi {

    private val base: String

    private val client: HttpClient

    suspend fun deletePromo(id: Long) {
        client.delete("$base/admin/promos/$id") {
            auth()
        }.checked()
    }

    /**
     * checked() runs before body(), so the list is decoded only from a response that passed that
     * check.
     */
    suspend fun storeAds(): List<Ad> = client.get("$base/store/ads") {
        // Store paths use storeAuth(), while admin paths such as deletePromo use auth().
        storeAuth()
    }.checked().body()

    suspend fun login(phone: String, password: String, deviceId: String?): AuthResponse =
        client.post("$base/auth/login") {
            // Unlike the other calls, login attaches neither auth() nor storeAuth(); only the JSON
            // body is sent.
            jsonBody(LoginBody(phone, password, deviceId))
        }.checked().body()

    suspend fun register(
        name: String, phone: String, password: String, deviceId: String?, termsVersion: Int?,
    ): AuthResponse = client.post("$base/auth/register") {
        // The literal true is sent on every registration; callers cannot set that RegisterBody
        // field.
        jsonBody(RegisterBody(name, phone, password, deviceId, true, termsVersion))
    }.checked().body()

}
