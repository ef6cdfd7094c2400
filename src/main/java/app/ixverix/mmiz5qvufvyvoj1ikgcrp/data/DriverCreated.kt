package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/** Result of creating a driver: the driver and its password. */
@Serializable
data class DriverCreated(
    val driver: Driver,
    val password: String,
)
