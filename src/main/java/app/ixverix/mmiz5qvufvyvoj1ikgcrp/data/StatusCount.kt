/*
 * Serializable pair of a status string and its integer count.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class StatusCount(
    val status: String,
    val count: Int
)
