/*
 * Pairs a newly created admin account with its password, serializable via kotlinx.serialization.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminCreated(
    val admin: AdminAccount,
    val password: String,
)
