package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Earnings for a single day.
 *
 * @property day The day this entry covers.
 * @property deliveries The number of deliveries.
 * @property driverShare The driver share earnings.
 * @property tips The tip earnings.
 * @property earnings The total earnings.
 * @property cashCollected The cash collected.
 */
@Serializable
data class DayEarnings(
    val day: Long,
    val deliveries: Int = 0,
    val driverShare: Int = 0,
    val tips: Int = 0,
    val earnings: Int = 0,
    val cashCollected: Int = 0,
)
