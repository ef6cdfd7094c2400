/*
 * Serializable admin access record; any field missing from input decodes to its default, so an
 * absent superAdmin flag reads as true.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminScope(
    val superAdmin: Boolean = true,
    val cityIds: List<String> = emptyList(),
    val cityNames: List<String> = emptyList(),
    val pendingApprovals: Int = 0
)
