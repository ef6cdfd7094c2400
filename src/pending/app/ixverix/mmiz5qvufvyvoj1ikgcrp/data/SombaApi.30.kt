package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.delete
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.encodeURLPathPart
import io.ktor.serialization.kotlinx.json.json

object SombaApi {
    /**
     * Trailing slashes are trimmed so the appended "/admin/..." paths never contain a double
     * slash.
     */
    private val base = AppConfig.API_URL.trimEnd('/')
    private val client = HttpClient { install(ContentNegotiation) { json(json) } }

    // ── Villaggi admin CRUD ──────────────────────────────────────────────────

    suspend fun createCity(input: CityInput): City =
        client.post("$base/admin/cities") { auth(); jsonBody(input) }.checked().body()

    suspend fun updateCity(id: String, input: CityInput): City =
        client.patch("$base/admin/cities/${id.encodeURLPathPart()}") { auth(); jsonBody(input) }
            .checked().body()

    suspend fun deleteCity(id: String) {
        client.delete("$base/admin/cities/${id.encodeURLPathPart()}") { auth() }.checked()
    }

    // ── Immagini ─────────────────────────────────────────────────────────────

    /** Carica un JPEG e ritorna l'URL restituito dal server. */
    suspend fun uploadImage(jpeg: ByteArray): String {
        val resp = client.post("$base/admin/images") {
            auth()
            // The raw JPEG bytes are sent as the body with an image/jpeg type, not as JSON.
            setBody(ByteArrayContent(jpeg, ContentType.Image.JPEG))
        }.checked()
        return resp.body<UploadedImage>().url
    }
}
