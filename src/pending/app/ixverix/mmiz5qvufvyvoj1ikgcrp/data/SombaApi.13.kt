package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post

object SombaApi {
    /**
     * Both must be assigned before any request; reading an unset lateinit property throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var client: HttpClient
    private lateinit var base: String

    // ── Orders / vouchers ────────────────────────────────────

    suspend fun cancelMyOrder(orderId: Long): Order =
        client.post("$base/orders/$orderId/cancel") { auth() }.checked().body()

    /**
     * Each response goes through checked() before body() decodes it into the return type.
     */
    suspend fun reviewOrder(orderId: Long, input: ReviewInput): Order =
        client.post("$base/orders/$orderId/review") { auth(); jsonBody(input) }
            .checked().body()

    suspend fun submitClaim(orderId: Long, input: ClaimInput): Order =
        client.post("$base/orders/$orderId/claim") { auth(); jsonBody(input) }
            .checked().body()

    suspend fun vouchers(): VoucherBalance =
        client.get("$base/me/vouchers") { auth() }.checked().body()

}
