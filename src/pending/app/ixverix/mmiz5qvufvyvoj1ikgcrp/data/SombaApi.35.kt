package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object SombaApi {
    /**
     * Reading base or client before they are assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var base: String
    private lateinit var client: HttpClient

    // ───── admin ─────

    suspend fun adminClaims(status: String?): List<AdminReview> {
        val r = client.get("$base/admin/claims") {
            // A null status sends no status parameter at all.
            auth(); status?.let { parameter("status", it) }
        }.checked()
        return r.body()
    }

    suspend fun setClaimStatus(
        id: Long, status: String, note: String?,
        solution: String? = null, amount: Int? = null, refundMethod: String? = null,
        reference: String? = null, items: List<ClaimItem>? = null, reply: String? = null,
    ): AdminReview {
        val r = client.patch("$base/admin/claims/$id") {
            auth()
            jsonBody(buildJsonObject {
                put("status", status)
                // Each null argument leaves its key out of the body entirely rather than sending
                // JSON null.
                note?.let { put("note", it) }
                reply?.let { put("reply", it) }
                solution?.let { put("solution", it) }
                amount?.let { put("amount", it) }
                // The refund method goes out under the key "method", not "refundMethod".
                refundMethod?.let { put("method", it) }
                reference?.let { put("reference", it) }
                // An empty list is still sent, as an empty "items" array; only null leaves the key
                // out.
                items?.let { itemsList ->
                    put("items", buildJsonArray {
                        itemsList.forEach { claimItem ->
                            add(buildJsonObject {
                                put("productId", claimItem.productId)
                                put("qty", claimItem.qty)
                            })
                        }
                    })
                }
            })
        }.checked()
        return r.body()
    }

    suspend fun adminSupport(): SupportSettings {
        val r = client.get("$base/admin/settings") { auth() }.checked()
        return r.body()
    }

}
