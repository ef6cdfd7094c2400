package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

// ── Admin ─────────────────────────────────────────────────────────────────────

@Serializable
data class AdminAvailStore(
    val id: String,
    val name: String,
    val cityId: String,
    val active: Boolean = true,
    val partner: Boolean = true,
    val requests: Int = 0,
    val answered: Int = 0,
    val unanswered: Int = 0,
    val avgMinutes: Double? = null,
)
