/*
 * Serializable admin log record; every field except id has a default, so decoding accepts payloads
 * that omit them.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminLogEntry(
    val id: Long,
    val adminId: Long = 0,
    val adminName: String = "",
    val cityId: String? = null,
    val cityName: String = "",
    val detail: String = "",
    val createdAt: Long = 0,
)
