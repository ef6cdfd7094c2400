/*
 * Serializable city entry of id and name, both required when decoding.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminAvailCity(
    val id: String,
    val name: String
)
