package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import app.ixverix.somba.BuildConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/* ======================== Erro de API (mensagem do backend) ======================== */

class ApiException(val status: Int, override val message: String) : Exception(message)

object SombaApi {
    private val base: String = BuildConfig.BASE_URL

    private val client: HttpClient = HttpClient {
        // Lets typed bodies serialize as JSON and body() decode responses.
        install(ContentNegotiation) { json() }
    }

    private fun HttpRequestBuilder.auth() {
        // Without a bearer token no header is added and the request goes out unauthenticated.
        Session.bearer()?.let { header("Authorization", "Bearer $it") }
    }

    private fun HttpRequestBuilder.storeAuth() {
        Session.bearer()?.let { header("Authorization", "Bearer $it") }
    }

    private fun HttpRequestBuilder.jsonBody(value: Any) {
        contentType(ContentType.Application.Json)
        setBody(value)
    }
    private fun HttpRequestBuilder.jsonBody(value: JsonObject) {
        contentType(ContentType.Application.Json)
        setBody(value)
    }

    /**
     * Any non-2xx response throws ApiException before body() tries to decode it.
     */
    private suspend fun HttpResponse.checked(): HttpResponse {
        if (!status.isSuccess()) {
            // A body that can't be read becomes "" so the status is still reported.
            val raw = runCatching { bodyAsText() }.getOrDefault("")
            // Uses the body's "error" field when it parses as JSON and has one; otherwise the
            // whole raw text becomes the message.
            val msg = runCatching { Json.parseToJsonElement(raw).jsonObject["error"]!!.jsonPrimitive.content }.getOrElse { raw }
            // A blank message falls back to the status, e.g. a bare 404 gives "Erro 404".
            throw ApiException(status.value, msg.ifBlank { "Erro ${status.value}" })
        }
        return this
    }

    // ===== Cliente: Avulsa (Rx) =====
    suspend fun availCreate(req: NewAvailRequest): AvailRequest =
        client.post("$base/avail") { auth(); jsonBody(req) }.checked().body()

    // ===== Loja =====
    suspend fun storeQuote(
        orderId: Long,
        lines: List<QuoteLine>,
        unavailable: List<String>,
        note: String,
        needOriginal: Boolean,
    ): Order = client.post("$base/store/orders/$orderId/quote") {
        storeAuth()
        jsonBody(QuoteBody(lines, unavailable, note.trim(), needOriginal))
    }.checked().body()

    suspend fun storeRejectRx(orderId: Long, reason: String, note: String): Order =
        client.post("$base/store/orders/$orderId/reject") {
            storeAuth()
            jsonBody(
                buildJsonObject {
                    put("reason", reason)
                    // A blank note is left out entirely; otherwise it is sent trimmed.
                    if (note.isNotBlank()) put("note", note.trim())
                },
            )
        }.checked().body()

}
