package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// This file is an excerpt of the SombaApi object. This part holds the calls for legal terms,
// the current user, password change and logout. Members used here but declared in other parts:
//   private constructor()
//   @Volatile private var token: String?
//   private val base: String
//   private val client: HttpClient
//   private fun HttpRequestBuilder.auth()
//   private fun HttpRequestBuilder.jsonBody(value: Any)
//   private fun HttpRequestBuilder.jsonBody(value: JsonObject)
//   private suspend fun HttpResponse.checked(): HttpResponse
//   suspend fun registerPushToken(pushToken: String, session: String? = token, cityId: String? = null, commune: String? = null)
object SombaApi {
    // Sends the terms and privacy texts to the admin legal endpoint, together with the publish flag.
    suspend fun updateLegal(terms: String, privacy: String, publish: Boolean): AdminLegal =
        client.patch("$base/admin/legal") {
            auth()
            // buildJsonObject yields a JsonObject, so this takes the JsonObject overload of
            // jsonBody, and publish is sent as a JSON boolean.
            jsonBody(
                buildJsonObject {
                    put("terms", terms)
                    put("privacy", privacy)
                    put("publish", publish)
                }
            )
        }.checked().body()

    /**
     * checked() runs before body(), so an error status fails the call rather than being decoded as
     * a User.
     */
    suspend fun me(): User =
        client.get("$base/auth/me") {
            auth()
        }.checked().body()

    suspend fun changePassword(current: String, newPassword: String): User =
        client.post("$base/auth/password") {
            auth()
            jsonBody(PasswordBody(current, newPassword))
        }.checked().body()

    // Any failure of the logout request is ignored.
    suspend fun logout() {
        runCatching {
            // Without checked(), an error status from the server is dropped too, and the response
            // is never read.
            client.post("$base/auth/logout") { auth() }
        }
    }
}
