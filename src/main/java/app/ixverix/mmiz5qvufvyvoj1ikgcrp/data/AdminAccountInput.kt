/*
 * Serializable admin account details with city ids; password defaults to null when omitted.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminAccountInput(
    val name: String,
    val phone: String,
    val email: String,
    val cityIds: List<String>,
    val password: String? = null,
)
