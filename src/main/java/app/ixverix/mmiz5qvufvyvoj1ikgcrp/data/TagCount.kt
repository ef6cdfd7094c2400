/*
 * Pairs a text label with an integer count, serializable through kotlinx.serialization.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class TagCount(
    val label: String,
    val count: Int
)
