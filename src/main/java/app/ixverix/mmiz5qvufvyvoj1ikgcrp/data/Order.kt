package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Une commande client.
 */
@Serializable
data class Order(
    val id: Long,
    val storeId: String,
    val storeName: String,
    val storeAddress: String = "",
    val storeCommune: String = "",
    val customerName: String,
    val phone: String,
    val commune: String,
    val address: String,
    val landmark: String,
    val paymentMethod: String,
    val subtotal: Int,
    val deliveryFee: Int,
    val tip: Int = 0,
    val total: Int,
    val review: OrderReview? = null,
    val status: String,
    val createdAt: Long,              // ms depuis l'époque
    val updatedAt: Long,
    val userId: Long? = null,
    val driver: OrderDriver? = null,
    val items: List<OrderItem> = emptyList(),
    val number: String = "",
    val deliveryCode: String? = null,
    val codeAttempts: Int = 0,
    val codeBlocked: Boolean = false,
    val pickedUpAt: Long? = null,
    val handoverNoPhoto: Boolean = false,
    val photoRequired: Boolean = false,
    val cashBill: Int? = null,
    val cashGiven: Int? = null,
    val changeDue: Int? = null,
    val cityId: String = "kinshasa",
    val cityName: String = "",
    val forOther: Boolean = false,
    val payerName: String = "",
    val payerPhone: String = "",
    val recipientPays: Boolean = false,
    val trackUrl: String? = null,
    val deliveryLat: Double? = null,
    val deliveryLng: Double? = null,
    val storeLat: Double? = null,
    val storeLng: Double? = null,
    val driverLocation: DriverLocation? = null,
    val adminActions: List<AdminAction> = emptyList(),
    val notifications: List<PushSent> = emptyList(),
    val storeLogoUrl: String? = null,
    val storeLogoColor: String = "",
    val storeLogoTextColor: String = "",
    val scheduledFor: Long? = null,   // ms depuis l'époque
    val cancelReason: String? = null,
    val cancelledAt: Long? = null,
    val deliveredAt: Long? = null,
    val photos: List<OrderPhoto> = emptyList(),
    val driverShare: Int? = null,
    val platformShare: Int? = null,
    val platformPct: Int? = null,
    // ── Pharmacie ──────────────────────────────────────────────
    val kind: String = "supermarche",
    val prescription: Prescription? = null,
    val voucherDiscount: Int = 0,
    val promoCode: String = "",
    val promoDiscount: Int = 0,
    val loyalty: OrderLoyalty? = null,
    val claim: CustomerClaim? = null,
    val claimUntil: Long? = null,     // ms depuis l'époque
    val canClaim: Boolean = false
) {
    // Orders without a kind default to "supermarche", so they are never pharmacy orders.
    val isPharmacy: Boolean get() = kind == "pharmacie"

    /** Ordonnance en attente de devis, commande encore reçue. */
    val awaitingQuote: Boolean get() = prescription?.isPending == true && status == "Reçue"

    /** Devis prêt, commande encore reçue. */
    val quoteReady: Boolean get() = prescription?.isQuoted == true && status == "Reçue"

    /** La commande est bloquée tant que l'ordonnance attend ou que le devis est prêt. */
    val rxBlocked: Boolean get() = awaitingQuote || quoteReady

    /** Photos de type "pickup". */
    val pickupPhotos: List<OrderPhoto> get() = photos.filter { it.kind == "pickup" }
    /** Photos de type "delivery". */
    val deliveryPhotos: List<OrderPhoto> get() = photos.filter { it.kind == "delivery" }

    /** Gain du livreur (part + pourboire). */
    val driverEarning: Int? get() = driverShare?.let { it + tip }

    val isCancelled: Boolean get() = status == "Annulée"
    // Finished means delivered or cancelled; statuses are compared as exact strings, accents
    // included.
    val isFinished: Boolean get() = status == "Livrée" || isCancelled
    /** Le client peut annuler tant que la commande est au statut reçu. */
    val canCustomerCancel: Boolean get() = status == "Reçue"

    /** En retard : non terminée et plus de 2 h depuis l'heure prévue (ou la création). */
    fun isLate(now: Long = System.currentTimeMillis()): Boolean {
        // Delivered or cancelled orders are never late, however old.
        if (isFinished) return false
        // Scheduled orders are timed from their slot, not from creation; a future slot gives a
        // negative gap, so they never count as late early.
        val since = scheduledFor ?: createdAt
        // The 2-hour limit is 7,200,000 ms and the test is strict, so an order created at t is
        // late only from t + 7,200,001.
        return now - since > SombaConfig.LATE_AFTER_MS
    }

    /** Magasin minimal pour afficher le logo, avec couleurs par défaut. */
    val logoStore: Store
        get() = Store(
            storeId,
            storeName,
            "",
            null,
            "",
            0,
            0,
            storeLogoColor.ifBlank { "#0E5E44" },
            storeLogoTextColor.ifBlank { "#FFB81C" },
            storeLogoUrl
        )

    // Both coordinates are required; a latitude without a longitude gives no point.
    val deliveryPoint: GeoPoint?
        get() = if (deliveryLat != null && deliveryLng != null) GeoPoint(deliveryLat, deliveryLng) else null

    // Same rule as the delivery point: both coordinates or nothing.
    val storePoint: GeoPoint?
        get() = if (storeLat != null && storeLng != null) GeoPoint(storeLat, storeLng) else null

    // A blank or whitespace-only stored number falls back to one derived from the id.
    val displayNumber: String get() = number.ifBlank { orderNumberOf(id) }

    // Only this exact label counts as cash; any other method is treated as non-cash.
    val isCash: Boolean get() = paymentMethod == "Cash à la livraison"

    // Sums quantities rather than counting lines; an empty order gives 0.
    val itemCount: Int get() = items.sumOf { it.quantity }

    /** Livrée et pas encore notée. */
    val canReview: Boolean get() = status == "Livrée" && review?.rated != true

    // Null both when there is no review and when the review is not rated.
    val ratedReview: OrderReview? get() = review?.takeIf { it.rated }

    /** Vrai si la réclamation est permise et que son échéance n'est pas passée. */
    fun claimOpen(now: Long = System.currentTimeMillis()): Boolean =
        canClaim && (claimUntil ?: 0L) > now
}
