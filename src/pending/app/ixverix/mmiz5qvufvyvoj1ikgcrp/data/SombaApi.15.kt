package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.content.ByteArrayContent
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object SombaApi {
    private val base: String
    private val client: HttpClient

    // Uploads a JPEG and returns the URL of the stored image.
    suspend fun uploadReviewPhoto(jpeg: ByteArray): String {
        val resp = client.post("$base/review-photos") {
            auth()
            // The bytes are sent unchanged and labelled JPEG; their format is never checked.
            setBody(ByteArrayContent(jpeg, ContentType.Image.JPEG))
        }.checked()
        return resp.body<UploadedImage>().url
    }

    suspend fun uploadRxPhoto(jpeg: ByteArray): RxPhoto {
        val resp = client.post("$base/rx-photos") {
            auth()
            // Consent is always sent as "1"; nothing here asks the user, so callers must get
            // consent before uploading.
            parameter("consent", "1")
            setBody(ByteArrayContent(jpeg, ContentType.Image.JPEG))
        }.checked()
        return resp.body<RxPhoto>()
    }

    /**
     * Posts the accept choice for this order's quote and parses the reply as an Order.
     */
    suspend fun answerQuote(orderId: Long, accept: Boolean): Order =
        client.post("$base/orders/$orderId/quote") {
            auth()
            jsonBody(buildJsonObject { put("accept", accept) })
        }.checked().body<Order>()
}
