package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * File-private; serializes as an object holding only a status string.
 */
@Serializable
private data class StatusBody(val status: String)
