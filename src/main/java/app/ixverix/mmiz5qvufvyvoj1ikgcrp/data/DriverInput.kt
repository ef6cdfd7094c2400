/*
 * Serializable driver details; password defaults to null and cityId to "kinshasa" when omitted.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class DriverInput(
    val name: String,
    val phone: String,
    val moto: String,
    val plate: String,
    val password: String? = null,
    val cityId: String = "kinshasa",
)
