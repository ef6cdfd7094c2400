/*
 * Serializable holder pairing a User account with a password string.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class StoreAccountCreated(
    val account: User,
    val password: String
)
