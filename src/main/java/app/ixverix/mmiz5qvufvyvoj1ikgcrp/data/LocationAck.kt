package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/** Respuesta a un envío de ubicación; onTheWay vale 0 si no viene. */
@Serializable
data class LocationAck(
    val onTheWay: Int = 0,
)
