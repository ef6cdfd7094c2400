package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post

object SombaApi {
    private val base: String
    private val client: HttpClient

    suspend fun ads(city: String): AdsFeed {
        val response = client.get("$base/ads") {
            parameter("city", city)
        }
        return response.checked().body()
    }

    // Reporting an ad event is best effort: any failure is swallowed.
    suspend fun adEvent(adId: Long, kind: String, deviceId: String) {
        // The response is not passed through checked(), so an error status is ignored along with
        // thrown failures.
        runCatching {
            client.post("$base/ads/$adId/$kind") {
                jsonBody(AdEvent(deviceId))
            }
        }
    }

    suspend fun adminAds(): List<Ad> {
        // Admin routes call auth(); the public feed and ad events are sent without it.
        val response = client.get("$base/admin/ads") {
            auth()
        }
        return response.checked().body()
    }

    suspend fun createAd(input: AdInput): Ad {
        val response = client.post("$base/admin/ads") {
            auth()
            jsonBody(input)
        }
        return response.checked().body()
    }
}
