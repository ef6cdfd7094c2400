package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/** Champs éditables d'une promo. */
@Serializable
data class PromoInput(
    val code: String,
    val storeId: String,
    val kind: String,
    val value: Int,
    val productIds: List<String> = emptyList(),
    val label: String = "",
    val startsAt: Long,
    val endsAt: Long,
    val minOrder: Int = 0,
    val perUser: Int = 1,
    val maxUses: Int = 0,
)
