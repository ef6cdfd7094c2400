/*
 * Holds serializable legal terms and privacy text, with a version, counts and a list of
 * acceptances.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks any field still succeeds.
 */
@Serializable
data class AdminLegal(
    val version: Int = 1,
    val terms: String = "",
    val privacy: String = "",
    val updatedAt: Long? = null,
    val upToDate: Int = 0,
    val pending: Int = 0,
    val acceptances: List<LegalAcceptance> = emptyList()
)
