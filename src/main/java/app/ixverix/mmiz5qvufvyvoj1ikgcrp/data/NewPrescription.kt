/*
 * Immutable kotlinx-serializable record grouping photo IDs, a comment and a consent flag.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class NewPrescription(
    val photoIds: List<String>,
    val comment: String,
    val consent: Boolean
)
