package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Phone and password are required when decoding; a null deviceId is left out of the body.
 */
@Serializable internal data class LoginBody(val phone: String, val password: String, val deviceId: String?)
