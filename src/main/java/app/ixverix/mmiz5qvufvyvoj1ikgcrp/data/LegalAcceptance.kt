/*
 * Serializable record of one person's acceptance, where version defaults to 0 and acceptedAt
 * defaults to null.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class LegalAcceptance(
  val id: Long,
  val name: String,
  val phone: String,
  val role: String,
  val version: Int = 0,
  val acceptedAt: Long? = null,
)
