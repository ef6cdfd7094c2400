/*
 * Serializable account input whose password may be omitted, in which case it is null.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable
data class StoreAccountInput(
    val name: String,
    val phone: String,
    val storeId: String,
    val password: String? = null
)
