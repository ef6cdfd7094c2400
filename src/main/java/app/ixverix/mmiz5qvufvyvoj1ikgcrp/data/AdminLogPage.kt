/*
 * Bundles log entries with a LogAdmin list; either list decodes as empty when absent.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminLogPage(
    val entries: List<AdminLogEntry> = emptyList(),
    val admins: List<LogAdmin> = emptyList(),
)
