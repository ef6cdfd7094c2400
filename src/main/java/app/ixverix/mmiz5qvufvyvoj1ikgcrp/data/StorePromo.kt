/*
 * Holds a promo with a required code, and a missing label or endsAt decodes to a default.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class StorePromo(
    val code: String,
    val label: String = "",
    val endsAt: Long = 0L,
)
