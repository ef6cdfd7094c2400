package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/** Balance of a driver: deliveries, cash collected, earnings and amount to remit. */
@Serializable
data class DriverBalance(
    val since: Long? = null,
    val deliveries: Int = 0,
    val cashCollected: Int = 0,
    val earnings: Int = 0,
    val toRemit: Int = 0,
    val lastSettlement: Settlement? = null,
)
