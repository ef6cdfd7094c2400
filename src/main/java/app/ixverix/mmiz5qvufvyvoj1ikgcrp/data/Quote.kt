/*
 * Serializable quote; omitted fields decode to empty lists, an empty note and zero subtotal.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class Quote(
    val lines: List<QuoteLine> = emptyList(),
    val unavailable: List<String> = emptyList(),
    val note: String = "",
    val subtotal: Int = 0,
)
