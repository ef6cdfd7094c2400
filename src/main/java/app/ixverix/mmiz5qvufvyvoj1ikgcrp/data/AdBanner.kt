/*
 * Serializable ad record. Every field except id has a default, so payloads without those keys
 * still decode.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class AdBanner(
    val id: Long,
    val imageUrl: String? = null,
    val text: String = "",
    val ctaLabel: String = "",
    val advertiserName: String = "",
    val targetStoreId: String? = null,
    val targetProductId: String? = null,
)
