/*
 * Serializable claim data whose four fields have no defaults, so each must be supplied.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class ClaimInput(
    val issues: List<String>,
    val items: List<ClaimItem>,
    val photos: List<String>,
    val comment: String,
)
