/*
 * Serializable promo code result with an integer discount; label may be absent when decoding.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoCheck(
    val code: String,
    val discount: Int,
    val label: String = "",
)
