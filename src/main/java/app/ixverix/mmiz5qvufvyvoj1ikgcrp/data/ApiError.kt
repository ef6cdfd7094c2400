/*
 * Serializable model carrying one error message in its error field.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

@Serializable data class ApiError(val error: String)
