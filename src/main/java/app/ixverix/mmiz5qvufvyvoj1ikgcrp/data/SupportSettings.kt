/*
 * Carries support contacts, service hours and order limits as one serializable value; fields
 * missing from decoded input take their defaults.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, keeping an absent value apart from false or zero.
 */
@Serializable
data class SupportSettings(
    val phone: String = "",
    val whatsapp: String = "",
    val openTime: String = "09:00",
    val closeTime: String = "20:00",
    val orderOpen: String = "07:00",
    val orderClose: String = "21:00",
    val ordersOpen: Boolean = true,
    val nextOpenAt: Long? = null,
    val serverTime: Long? = null,
    val deliveryCutPct: Int? = null,
    val pharmacyFee: Int? = null,
    val pharmacyMin: Int? = null,
    val photoRequired: Boolean? = null,
    val cashEnabled: Boolean = true,
    val cashMax: Int = 100000,
    val availEnabled: Boolean = true,
)
