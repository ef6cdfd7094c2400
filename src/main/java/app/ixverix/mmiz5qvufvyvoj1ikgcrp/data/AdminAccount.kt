/*
 * Describes one administrator account as an immutable record; only id, name and phone lack
 * defaults, so they must always be given.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * When decoding, fields that have defaults may be missing from the input.
 */
@Serializable
data class AdminAccount(
    val id: Long,
    val name: String,
    val phone: String,
    val active: Boolean = true,
    val email: String = "",
    val superAdmin: Boolean = false,
    val cityIds: List<String> = emptyList(),
    val cityNames: List<String> = emptyList(),
    val mustChangePassword: Boolean = false,
    val createdAt: Long = 0L,
    val lastActionAt: Long? = null,
)
