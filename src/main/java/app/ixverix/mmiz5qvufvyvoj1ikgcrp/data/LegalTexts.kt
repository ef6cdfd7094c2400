/*
 * Serializable legal text set; fields missing from the input decode to version 1, empty terms and
 * privacy, and null updatedAt.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class LegalTexts(
  val version: Int = 1,
  val terms: String = "",
  val privacy: String = "",
  val updatedAt: Long? = null,
)
