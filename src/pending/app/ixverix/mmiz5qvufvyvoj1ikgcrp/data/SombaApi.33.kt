package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.http.encodeURLPathPart
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object SombaApi {

    private val base: String
    private val client: HttpClient

    // ---------- products ----------

    suspend fun setProductStock(id: String, inStock: Boolean): Product {
        // The id is percent-encoded with slashes escaped, so an id containing "/" or spaces stays
        // one path segment instead of reaching a different route.
        val response = client.patch("$base/admin/products/${id.encodeURLPathPart()}") {
            auth()
            // The request body carries only the inStock flag; the response is decoded as a whole
            // Product.
            jsonBody(buildJsonObject {
                put("inStock", inStock)
            })
        }.checked()
        return response.body()
    }

    suspend fun deleteProduct(id: String) {
        // The same encoding as setProductStock applies here, so both calls target the same path
        // for a given id.
        client.delete("$base/admin/products/${id.encodeURLPathPart()}") { auth() }.checked()
    }

    // ---------- drivers ----------

    suspend fun drivers(): List<Driver> {
        val response = client.get("$base/admin/drivers") { auth() }.checked()
        return response.body()
    }

    suspend fun createDriver(input: DriverInput): DriverCreated {
        val response = client.post("$base/admin/drivers") {
            auth()
            jsonBody(input)
        }.checked()
        return response.body()
    }

}
