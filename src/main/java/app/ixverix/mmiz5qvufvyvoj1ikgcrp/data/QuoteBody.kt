/*
 * Serializable quote payload holding priced QuoteLine entries, unavailable items as plain strings,
 * a note and the needOriginal flag.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
internal data class QuoteBody(
    val lines: List<QuoteLine>,
    val unavailable: List<String>,
    val note: String,
    val needOriginal: Boolean,
)
