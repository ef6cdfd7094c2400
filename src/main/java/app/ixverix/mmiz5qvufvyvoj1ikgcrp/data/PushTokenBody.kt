/*
 * Serializable push token payload; city and commune default to null when omitted.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenBody(
    val token: String,
    val cityId: String? = null,
    val commune: String? = null,
)
