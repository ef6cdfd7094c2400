/*
 * Holds one store promo code as a serializable record whose defaulted fields let partial input
 * decode, and exposes its raw kind and status strings as typed values.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The explicit serial name keeps the encoded type name fixed even if the class moves or is
 * renamed.
 */
@Serializable
@SerialName("app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Promo")
data class Promo(
    val id: Long,
    val code: String,
    val storeId: String,
    val storeName: String = "",
    val kind: String = "percent",
    val value: Int = 0,
    val productIds: List<String> = emptyList(),
    val label: String = "",
    val displayLabel: String = "",
    val startsAt: Long = 0,
    val endsAt: Long = 0,
    val minOrder: Int = 0,
    val perUser: Int = 1,
    val maxUses: Int = 0,
    val suspended: Boolean = false,
    val status: String = "scheduled",
    val createdAt: Long = 0,
    val stats: PromoStats = PromoStats(),
    val approval: String = "",
    val proposedBy: String = "",
    val refuseReason: String = "",
) {
    /**
     * Recomputed from kind on every read, and not serialized because it has no backing field.
     */
    val kindOf: PromoKind get() = PromoKind.of(kind)
    val statusKind: AdStatus get() = AdStatus.of(status)
}
