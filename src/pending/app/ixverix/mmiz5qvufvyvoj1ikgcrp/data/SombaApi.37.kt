package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object SombaApi {
    // Both are assigned in the object's initializer.
    private val client: HttpClient
    private val base: String

    // ---- pedidos (admin) ----
    suspend fun adminOrders(status: String?): List<Order> =
        client.get("$base/admin/orders") {
            auth()
            // A null status sends no filter parameter.
            status?.let { parameter("status", it) }
        }.checked().body()

    /** Actualización parcial del pedido: estado y/o domiciliario. [clearDriver]=true lo quita. */
    suspend fun updateOrder(id: Long, status: String? = null, driverId: Long? = null,
                            clearDriver: Boolean = false): Order {
        // clearDriver wins over driverId and sends an explicit JSON null; a null driverId omits
        // the key, so the driver is left unchanged. A null status is likewise omitted.
        val body = buildJsonObject {
            status?.let { put("status", it) }
            when { clearDriver -> put("driverId", JsonNull); driverId != null -> put("driverId", driverId) }
        }
        return client.patch("$base/admin/orders/$id") {
            auth(); jsonBody(body)
        }.checked().body()
    }

    suspend fun cancelOrder(id: Long, reason: String, note: String): Order =
        client.post("$base/admin/orders/$id/cancel") {
            auth()
            jsonBody(buildJsonObject {
                put("reason", reason)
                // A blank note is left out entirely rather than sent empty; otherwise it is sent
                // trimmed.
                if (!note.isBlank()) put("note", note.trim())
            })
        }.checked().body()
}
