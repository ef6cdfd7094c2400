package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ---------- Auth ----------
@Serializable
@SerialName("app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.RegisterBody")
data class RegisterBody(
    val name: String,
    val phone: String,
    val password: String,
    val deviceId: String?,
    val acceptTerms: Boolean,
    val termsVersion: Int?
)
