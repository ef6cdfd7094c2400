package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.patch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object SombaApi {
    private val base: String
    private val client: HttpClient

    /**
     * Returns the settings decoded from the server's reply, not the argument passed in, so callers
     * should keep the returned value.
     */
    suspend fun updateSupport(settings: SupportSettings): SupportSettings {
        return client.patch("$base/admin/settings") {
            auth()
            jsonBody(
                buildJsonObject {
                    put("phone", settings.phone)
                    put("whatsapp", settings.whatsapp)
                    put("openTime", settings.openTime)
                    put("closeTime", settings.closeTime)
                    put("orderOpen", settings.orderOpen)
                    put("orderClose", settings.orderClose)
                    // Optional settings are only sent when set
                    settings.deliveryCutPct?.let { put("deliveryCutPct", it) }
                    // A null is left out of the body rather than sent, so these optional fields
                    // cannot be cleared through this call.
                    settings.pharmacyFee?.let { put("pharmacyFee", it) }
                    settings.pharmacyMin?.let { put("pharmacyMin", it) }
                    settings.photoRequired?.let { put("photoRequired", it) }
                    // The cash fields are always sent, unlike the optional ones above.
                    put("cashEnabled", settings.cashEnabled)
                    put("cashMax", settings.cashMax)
                },
            )
        }.checked().body()
    }

    // Asks the server to regenerate an order's delivery code.
    suspend fun resetDeliveryCode(id: Long): Order =
        client.patch("$base/admin/orders/$id") {
            auth()
            // This is the same endpoint as forceDeliver; only the body key selects the action.
            jsonBody(buildJsonObject { put("resetCode", true) })
        }.checked().body()

    // Asks the server to force an order to delivered.
    suspend fun forceDeliver(id: Long): Order =
        client.patch("$base/admin/orders/$id") {
            auth()
            jsonBody(buildJsonObject { put("forceDeliver", true) })
        }.checked().body()
}
