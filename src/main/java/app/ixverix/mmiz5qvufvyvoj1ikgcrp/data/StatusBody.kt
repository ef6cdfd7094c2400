package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Serializes as an object holding only a status string.
 */
@Serializable
internal data class StatusBody(val status: String)
