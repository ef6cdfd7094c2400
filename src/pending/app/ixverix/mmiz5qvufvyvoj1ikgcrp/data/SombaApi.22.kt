package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.patch
import io.ktor.client.request.post
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Status updates and delivery both PATCH the same order URL; delivery differs only by sending
 * status "Livrée" with the client's code.
 */
object SombaApi {
    /**
     * Paths are appended after a slash, so a trailing slash here gives "//".
     */
    private val base: String

    /**
     * Driver auth is added per request, not on this client.
     */
    private val client: HttpClient

    /** Chauffeur : accepte la mission. */
    suspend fun driverAccept(orderId: Long): Order =
        client.post("$base/driver/orders/$orderId/accept") { driverAuth() }.checked().body()

    /** Chauffeur : met à jour le statut. */
    suspend fun driverSetStatus(orderId: Long, status: String): Order =
        client.patch("$base/driver/orders/$orderId") { driverAuth(); jsonBody(StatusBody(status)) }.checked().body()

    /** Chauffeur : livre avec le code reçu du client. */
    suspend fun driverDeliver(orderId: Long, code: String): Order =
        client.patch("$base/driver/orders/$orderId") { driverAuth(); jsonBody(buildJsonObject { put("status", "Livrée"); put("code", code) }) }.checked().body()
}
