package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Suspend calls that fetch legal texts, accept terms, delete the account and fetch
// admin legal texts. Uses auth(), jsonBody() and checked(), extensions on the request
// builder and the response declared with the rest of this object.
object SombaApi {
    private val base: String
    private val client: HttpClient

    /**
     * Whole minutes since the epoch, so 119_999 ms gives 1 and 120_000 ms gives 2. Calls within
     * the same minute share one URL.
     */
    suspend fun legal(): LegalTexts = client.get("$base/legal") {
        // Changes once a minute, so cached responses are reused for at most a minute
        parameter("x", System.currentTimeMillis() / 60_000)
    }.checked().body()

    suspend fun acceptTerms(version: Int): User =
        client.post("$base/me/accept-terms") {
            // The version is sent as a JSON number.
            auth(); jsonBody(buildJsonObject { put("version", version) })
        }.checked().body()

    suspend fun deleteAccount(password: String) {
        // Only checked() runs on the response and its body is never read.
        client.post("$base/me/delete") { auth(); jsonBody(buildJsonObject { put("password", password) }) }.checked()
    }

    suspend fun adminLegal(): AdminLegal =
        client.get("$base/admin/legal") { auth() }.checked().body()
}
