package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object SombaApi {

    /**
     * Every request path is built on base, e.g. id 7 gives "$base/admin/admins/7".
     */
    private val base: String
    private val client: HttpClient

    /** Comptes administrateurs de ville. */
    suspend fun adminAccounts(): List<AdminAccount> =
        client.get("$base/admin/admins") { auth() }.checked().body()

    suspend fun createAdminAccount(input: AdminAccountInput): AdminCreated =
        client.post("$base/admin/admins") {
            auth()
            jsonBody(input)
        }.checked().body()

    suspend fun updateAdminAccount(
        id: Long, name: String, phone: String, email: String, cityIds: List<String>,
    ): AdminAccount =
        client.patch("$base/admin/admins/$id") {
            auth()
            jsonBody(buildJsonObject {
                put("name", name)
                put("phone", phone)
                put("email", email)
                // Each city id goes out as a JSON string; an empty list sends an empty array.
                put("cityIds", JsonArray(cityIds.map { JsonPrimitive(it) }))
            })
        }.checked().body()

}
