package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object SombaApi {

    // ── admin: admin accounts ────────────────────────────────────────────────

    suspend fun setAdminAccountActive(id: Long, active: Boolean): AdminAccount =
        client.patch("$base/admin/admins/$id") {
            // The PATCH body holds just the flag, e.g. {"active":false}.
            auth(); jsonBody(buildJsonObject { put("active", active) })
        }.checked().body()

    /**
     * Returns only the password field of the TempPassword reply.
     */
    suspend fun resetAdminPassword(id: Long): String =
        client.post("$base/admin/admins/$id/reset-password") { auth() }.checked().body<TempPassword>().password

    suspend fun deleteAdminAccount(id: Long) {
        // The reply body is never read; only checked() runs on it, so callers get Unit.
        client.delete("$base/admin/admins/$id") { auth() }.checked()
    }

    // ── admin: approval queue ────────────────────────────────────────────────

    suspend fun approvals(all: Boolean = false): List<ApprovalItem> =
        client.get("$base/admin/approvals") { auth(); if (all) parameter("status", "all") }.checked().body()

}
