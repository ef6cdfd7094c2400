package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * A prescription photo, identified by id and pointing at its image by url.
 */
@Serializable
data class RxPhoto(
    val id: String,
    val url: String,
    val at: Long = 0L
)
