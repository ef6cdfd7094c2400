/*
 * Serializable ad event record carrying only a device id, empty by default.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class AdEvent(
    val deviceId: String = "",
)
