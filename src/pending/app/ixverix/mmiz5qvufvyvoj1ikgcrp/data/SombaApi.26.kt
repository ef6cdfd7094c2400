package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post

object SombaApi {

    /**
     * Both must be assigned before any request; reading an unset lateinit property throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var base: String
    private lateinit var client: HttpClient

    // Admin
    /** Optional [since] and [city] filter the dashboard. */
    suspend fun dashboard(since: Long? = null, city: String? = null): Dashboard =
        client.get("$base/admin/dashboard") {
            auth()
            // A null filter leaves its query parameter out entirely rather than sending an empty
            // value.
            if (since != null) parameter("since", since)
            if (city != null) parameter("city", city)
        }.checked().body()

    /** Driver earnings, optionally filtered by [since] and [city]. */
    suspend fun adminDriverEarnings(since: Long?, city: String? = null): AdminDriverEarnings =
        client.get("$base/admin/driver-earnings") {
            auth()
            if (since != null) parameter("since", since)
            if (city != null) parameter("city", city)
        }.checked().body()

    /**
     * Sends a POST with no body and returns the balance from the response.
     */
    suspend fun settleDriver(id: Long): DriverBalance =
        client.post("$base/admin/drivers/$id/settle") { auth() }.checked().body()

    /** The admin scope of the authenticated caller. */
    suspend fun adminScope(): AdminScope =
        client.get("$base/admin/scope") { auth() }.checked().body()
}
