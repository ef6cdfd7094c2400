package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.content.ByteArrayContent

// Suspending calls that upload and delete order photos through the HTTP client.
// Members used here but declared in other parts of the object:
//   private fun HttpRequestBuilder.driverAuth()
//   private suspend fun HttpResponse.checked(): HttpResponse
object SombaApi {

    // Both are assigned in the object's initializer.
    private val base: String
    private val client: HttpClient

    /**
     * Uploads a JPEG photo of the given kind for an order and returns the updated order.
     */
    suspend fun uploadOrderPhoto(orderId: Long, kind: String, jpeg: ByteArray): Order =
        client.post("$base/driver/orders/$orderId/photos") {
            driverAuth()
            parameter("kind", kind)
            // The JPEG bytes are sent as the raw request body rather than a multipart form, which
            // is why kind travels as a query parameter.
            setBody(ByteArrayContent(jpeg, ContentType.Image.JPEG))
        }.checked().body()

    /**
     * Same raw-JPEG upload as uploadOrderPhoto, but to the rx-original path and with no kind
     * parameter.
     */
    suspend fun uploadRxOriginal(orderId: Long, jpeg: ByteArray): Order =
        client.post("$base/driver/orders/$orderId/rx-original") {
            driverAuth()
            setBody(ByteArrayContent(jpeg, ContentType.Image.JPEG))
        }.checked().body()

    /**
     * checked() runs before body(), so the response is vetted before it is decoded as the updated
     * Order.
     */
    suspend fun deleteOrderPhoto(orderId: Long, photoId: Long): Order =
        client.delete("$base/driver/orders/$orderId/photos/$photoId") { driverAuth() }.checked().body()
}
