/*
 * Holds one password string, serialized under the key "password".
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TempPassword(
    @SerialName("password") val password: String
)
