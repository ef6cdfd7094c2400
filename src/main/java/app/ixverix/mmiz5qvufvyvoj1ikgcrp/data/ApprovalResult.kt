package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Reply of a decision on an approval: the pending queue that remains.
 */
@Serializable
data class ApprovalResult(
    val items: List<ApprovalItem> = emptyList(),
)
