package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.http.encodeURLPathPart
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object SombaApi {

    private val base: String

    private val client: HttpClient

    suspend fun storePickup(orderId: Long, number: String, noPhoto: Boolean): Order =
        client.post("$base/store/orders/$orderId/pickup") {
            storeAuth()
            jsonBody(buildJsonObject {
                put("number", number)
                // The key is added only when true, so a false value leaves it out of the body
                // rather than sending false.
                if (noPhoto) put("noPhoto", true)
            })
        }.checked().body()

    suspend fun storeProducts(): List<Product> = client.get("$base/store/products") {
        storeAuth()
    }.checked().body()

    /**
     * The id is path-encoded, so a slash or space in it stays inside one path segment.
     */
    suspend fun storeUpdateProduct(
        id: String,
        price: Int? = null,
        inStock: Boolean? = null,
    ): Product = client.patch("$base/store/products/${id.encodeURLPathPart()}") {
        storeAuth()
        // Only the fields that were given are sent
        jsonBody(buildJsonObject {
            // With both left null, an empty JSON object is sent.
            if (price != null) put("price", price)
            if (inStock != null) put("inStock", inStock)
        })
    }.checked().body()
}
