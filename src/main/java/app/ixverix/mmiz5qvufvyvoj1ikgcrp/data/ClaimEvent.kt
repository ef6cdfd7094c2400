/*
 * Serializable record of one claim action; all fields but action and createdAt default to empty
 * strings or zero.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class ClaimEvent(
    val action: String,
    val solution: String = "",
    val amount: Int = 0,
    val note: String = "",
    val method: String = "",
    val reference: String = "",
    val createdAt: Long,
)
