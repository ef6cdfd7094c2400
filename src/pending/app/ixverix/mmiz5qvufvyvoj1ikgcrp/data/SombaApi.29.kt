package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.http.encodeURLPathPart
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object SombaApi {

    /** Approuve (`true`) ou refuse (`false`) la demande [kind]/[id], avec le
     *  motif [reason] envoyé tel quel dans le corps de la requête. */
    suspend fun decideApproval(kind: String, id: String, approve: Boolean, reason: String?): ApprovalResult =
        client.post("$base/admin/approvals/$kind/${id.encodeURLPathPart()}") {
            // A null reason is sent as JSON null rather than left out, so the body always carries
            // both "decision" and "reason".
            auth(); jsonBody(buildJsonObject { put("decision", if (approve) "approve" else "refuse"); put("reason", reason) })
        }.checked().body()

    /**
     * Each null argument leaves its query parameter out entirely, so no filter is sent for it.
     */
    suspend fun adminLog(adminId: Long?, city: String?, before: Long?): AdminLogPage =
        client.get("$base/admin/log") {
            auth()
            adminId?.let { parameter("admin", it) }
            city?.let { parameter("logCity", it) }
            before?.let { parameter("before", it) }
        }.checked().body()

    suspend fun adminCities(): List<City> =
        client.get("$base/admin/cities") { auth() }.checked().body()
}
