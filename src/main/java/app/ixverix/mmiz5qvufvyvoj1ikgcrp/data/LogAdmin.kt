package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/** Leichtgewichtiger Admin-Eintrag. */
@Serializable
data class LogAdmin(
    val id: Long,
    val name: String,
    val cityNames: String = "",
)
