package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.patch
import io.ktor.client.request.post
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object SombaApi {
    /**
     * Trailing slashes are trimmed so the "$base/..." joins below never produce a doubled slash
     * when API_URL ends with one.
     */
    private val base: String = dev.rork.app.BuildConfig.API_URL.trimEnd('/')
    private val client: HttpClient = buildClient(ApiConfig(dev.rork.app.BuildConfig.API_URL, ""))

    suspend fun createStoreAccount(input: StoreAccountInput): StoreAccountCreated =
        client.post("$base/admin/store-accounts") { auth(); jsonBody(input) }.checked().body()

    // The password is never sent on update.
    suspend fun updateStoreAccount(id: Long, input: StoreAccountInput): User =
        client.patch("$base/admin/store-accounts/$id") { auth(); jsonBody(input.copy(password = null)) }.checked().body()

    /**
     * The body carries only the active flag, nothing else from the account.
     */
    suspend fun setStoreAccountActive(id: Long, active: Boolean): User =
        client.patch("$base/admin/store-accounts/$id") { auth(); jsonBody(buildJsonObject { put("active", active) }) }.checked().body()

    /**
     * Returns just the password field of the TempPassword response.
     */
    suspend fun resetPassword(userId: Long): String =
        client.post("$base/admin/users/$userId/reset-password") { auth() }.checked().body<TempPassword>().password

}
