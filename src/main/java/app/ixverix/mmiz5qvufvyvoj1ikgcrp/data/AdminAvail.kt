/*
 * Serializable record of two flags, city and store lists and three counts; every field has a
 * default, so absent keys still decode.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminAvail(
    val enabled: Boolean = true,
    val superAdmin: Boolean = false,
    val cities: List<AdminAvailCity> = emptyList(),
    val stores: List<AdminAvailStore> = emptyList(),
    val requests: Int = 0,
    val unanswered: Int = 0,
    val ordered: Int = 0
)
