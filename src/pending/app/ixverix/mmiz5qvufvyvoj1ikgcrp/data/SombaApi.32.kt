package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.http.encodeURLPathPart

// Admin product calls: each builds an authenticated request, sends it, checks the
// response and reads the product data back.
object SombaApi {
    private val base = "https://api.example/api"
    private val client: HttpClient = HttpClient()

    suspend fun adminProducts(storeId: String?): List<Product> = client.get("$base/admin/products") {
        auth()
        // A null storeId omits the parameter, so no store filter is sent.
        storeId?.let { parameter("storeId", it) }
    }.checked().body()

    suspend fun createProduct(input: ProductInput): Product =
        client.post("$base/admin/products") {
            auth(); jsonBody(input)
        }.checked().body<Product>()

    suspend fun updateProduct(id: String, input: ProductInput): Product =
        client.patch("$base/admin/products/${id.encodeURLPathPart()}") {
            auth(); jsonBody(input)
        }.checked().body<Product>()
}
