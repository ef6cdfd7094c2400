package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Singleton, so every caller shares one base and one client. Driver endpoints authenticate with
 * driverAuth() and admin endpoints with auth(). Each response passes through checked() before
 * body() decodes it.
 */
object SombaApi {

    // Both are assigned in the object's initializer.
    private val base: String

    /**
     * Used by every endpoint. Optional filters such as city and storeId are only sent when
     * non-null, so null requests the unfiltered list.
     */
    private val client: HttpClient

    // ===== Driver =====

    /** Earnings of the signed-in driver. */
    suspend fun driverEarnings(): DriverEarnings =
        client.get("$base/driver/earnings") { driverAuth() }.checked().body()

    /** Sends the driver's current location as a JSON body with `lat` and `lng`. */
    suspend fun driverLocation(point: GeoPoint): LocationAck =
        client.post("$base/driver/location") { driverAuth(); jsonBody(buildJsonObject { put("lat", point.lat); put("lng", point.lng) }) }
            .checked().body()

    // ===== Admin =====

    /** Live drivers, optionally filtered by city. */
    suspend fun liveDrivers(city: String? = null): List<LiveDriver> =
        client.get("$base/admin/live") { auth(); city?.let { parameter("city", it) } }.checked().body()

    /** Store staff accounts, optionally scoped to one store. */
    suspend fun storeAccounts(storeId: String?): List<User> =
        client.get("$base/admin/store-accounts") { auth(); storeId?.let { parameter("storeId", it) } }.checked().body()

}
