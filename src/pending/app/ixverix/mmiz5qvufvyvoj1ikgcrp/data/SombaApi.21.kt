package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Every call passes the response through checked() before decoding it as the return type.
 */
object SombaApi {
 /**
  * Paths are joined after a slash, so base must not end with one.
  */
 private val base: String
 private val client: HttpClient

 // --- reviews ---
 suspend fun storeReviews(): StaffReviews =
  client.get("$base/store/reviews") { storeAuth() }.checked().body()
 suspend fun driverReviews(): StaffReviews =
  client.get("$base/driver/reviews") { driverAuth() }.checked().body()

 // --- driver ---
 suspend fun driverOrders(): List<Order> =
  client.get("$base/driver/orders") { driverAuth() }.checked().body()
 suspend fun driverAvailable(): List<Order> =
  client.get("$base/driver/available") { driverAuth() }.checked().body()
}
