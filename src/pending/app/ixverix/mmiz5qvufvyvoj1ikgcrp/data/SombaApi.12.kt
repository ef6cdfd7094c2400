package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import app.ixverix.somba.BuildConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

// ---------- api ----------

object SombaApi {
    /**
     * Paths are appended with their own leading slash, so the base is expected without a trailing
     * one.
     */
    private val base: String = BuildConfig.API_BASE_URL
    private val client = HttpClient {
        install(ContentNegotiation) {
            // Unknown response fields are ignored rather than failing decoding, and with
            // explicitNulls off, null properties such as an absent cityId or commune are left out
            // of encoded JSON.
            json(Json { ignoreUnknownKeys = true; explicitNulls = false })
        }
    }

    suspend fun orders(): List<Order> {
        val response = client.get("$base/orders") { auth() }
        return response.checked().body()
    }

    suspend fun placeOrder(order: NewOrder): Order {
        val response = client.post("$base/orders") {
            auth()
            jsonBody(order)
        }
        return response.checked().body()
    }

    /**
     * Registers the device push token with the backend, optionally together with
     * a city and a commune. The session token is sent only when one is given.
     */
    suspend fun registerPushToken(
        pushToken: String,
        session: String?,
        cityId: String? = null,
        commune: String? = null,
    ) {
        val response = client.post("${base}/me/push-token") {
            // Without a session the token is still registered, just with no session header.
            if (session != null) header("X-Session-Token", session)
            jsonBody(PushTokenBody(pushToken, cityId, commune))
        }
        response.checked()
    }

    /**
     * Removes the device push token. Best-effort: any error is swallowed and the
     * response status is not checked.
     */
    suspend fun removePushToken(pushToken: String) {
        try {
            // Only the push token is sent here, with no auth or session header.
            client.post("${base}/me/push-token/remove") {
                jsonBody(PushTokenBody(pushToken))
            }
        } catch (_: Throwable) {
            // intentionally ignored
        }
    }
}
