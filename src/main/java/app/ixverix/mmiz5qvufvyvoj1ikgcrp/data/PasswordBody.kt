package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * File-private, so no other file can build or serialize this body.
 */
@Serializable private data class PasswordBody(val currentPassword: String, val newPassword: String)
