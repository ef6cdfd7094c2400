package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put

object SombaApi {

    private val base: String
    private val client: HttpClient

    // ---- Admin sponsorisé ----

    suspend fun deleteAd(id: Long) {
        // The reply goes through checked() but no body is decoded.
        client.delete("$base/admin/ads/$id") { auth() }.let { it.checked() }
    }

    suspend fun adPrices(): AdPrices =
        client.get("$base/admin/ad-prices") { auth() }
            .let { it.checked() }
            .body()

    /**
     * Returns the prices decoded from the server's reply, not the argument passed in.
     */
    suspend fun saveAdPrices(prices: AdPrices): AdPrices =
        client.put("$base/admin/ad-prices") {
            auth()
            jsonBody(prices)
        }.let { it.checked() }
            .body()

    // ---- Codes promo ----

    /** Vérifie un code promo pour un magasin et une liste d'articles. */
    suspend fun checkPromo(code: String, storeId: String, items: List<NewOrderItem>): PromoCheck =
        client.post("$base/promo/check") {
            auth()
            // Code, store and items travel together as one PromoCheckBody.
            jsonBody(PromoCheckBody(code, storeId, items))
        }.let { it.checked() }
            .body()

}
