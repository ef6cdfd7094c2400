/*
 * Serializable body that carries the current and the new password for a password change.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable internal data class PasswordBody(val currentPassword: String, val newPassword: String)
