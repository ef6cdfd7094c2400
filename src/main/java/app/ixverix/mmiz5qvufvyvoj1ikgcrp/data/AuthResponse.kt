package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Reply of login and register: the session token and the signed-in user.
 */
@Serializable
data class AuthResponse(
    val token: String,
    val user: User,
)
