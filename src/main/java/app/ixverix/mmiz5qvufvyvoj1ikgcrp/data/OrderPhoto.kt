/*
 * Serializable photo record tied to an order, with a kind, a URL and an optional time.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * When decoded data lacks "at", it falls back to 0.
 */
@Serializable
data class OrderPhoto(val id: Long, val kind: String, val url: String, val at: Long = 0)
