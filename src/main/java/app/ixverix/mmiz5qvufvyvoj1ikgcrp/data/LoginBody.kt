package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Private to this file; all three fields are required when decoding.
 */
@Serializable private data class LoginBody(val phone: String, val password: String, val deviceId: String)
