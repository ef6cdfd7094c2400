package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Client for the backend API; every path is appended to [base]. */
object SombaApi {
    /**
     * Both must be assigned before any call, since reading an unassigned lateinit property throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var base: String
    private lateinit var client: HttpClient


    // ---- Promo management (admin backend) ----

    suspend fun adminPromos(): List<Promo> =
        client.get("$base/admin/promos") { auth() }.checked().body()

    suspend fun createPromo(input: PromoInput): Promo =
        client.post("$base/admin/promos") { auth(); jsonBody(input) }.checked().body()

    suspend fun updatePromo(id: Long, input: PromoInput): Promo =
        client.patch("$base/admin/promos/$id") { auth(); jsonBody(input) }.checked().body()

    /**
     * Uses the same PATCH route as updatePromo, but the body carries only the suspended flag, so
     * no other promo fields are sent.
     */
    suspend fun setPromoSuspended(id: Long, suspended: Boolean): Promo =
        client.patch("$base/admin/promos/$id") { auth(); jsonBody(buildJsonObject { put("suspended", suspended) }) }.checked().body()
}
