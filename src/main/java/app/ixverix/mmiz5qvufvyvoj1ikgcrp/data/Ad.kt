package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * A self-serve advertising campaign.
 *
 * [price] is 0 for a free launch ([freeLaunch]).
 */
@Serializable
data class Ad(
    val id: Long,
    val advertiserStoreId: String? = null,
    val advertiserName: String = "",
    val advertiserPhone: String = "",
    val placement: String = "banner",
    /** The creative image, if any. */
    val imageUrl: String? = null,
    val text: String = "",
    val ctaLabel: String = "",
    val targetStoreId: String? = null,
    val targetProductId: String? = null,
    val targetName: String? = null,
    val productIds: List<String> = emptyList(),
    val productNames: List<String> = emptyList(),
    val cityIds: List<String> = emptyList(),
    /** The run is scheduled between these dates. */
    val startsAt: Long = 0L,
    val endsAt: Long = 0L,
    val price: Double = 0.0,
    val currency: String = "USD",
    val paymentMethod: String = "",
    val paid: Boolean = false,
    val freeLaunch: Boolean = false,
    val suspended: Boolean = false,
    val status: String = "scheduled",
    val commune: String = "",
    val pushSentAt: Long? = null,
    val pushCount: Int = 0,
    val createdAt: Long = 0L,
    val stats: AdStats = AdStats(),
    /** Proposal lifecycle state. */
    val approval: String = "",
    val proposedBy: String = "",
    val refuseReason: String = "",
) {
    /**
     * Computed on each read with no backing field, so kotlinx.serialization never writes it and it
     * always follows the current raw placement string, which stays the serialized form.
     */
    val placementKind: AdPlacement get() = AdPlacement.of(placement)
    /**
     * Likewise derived from the raw status string on every access rather than stored, so a copy
     * with a new status changes it too.
     */
    val statusKind: AdStatus get() = AdStatus.of(status)
    /** Clicks / views, as a 0-100 percentage. */
    val clickRate: Double
        get() = if (stats.views == 0) 0.0 else stats.clicks * 100.0 / stats.views
}
