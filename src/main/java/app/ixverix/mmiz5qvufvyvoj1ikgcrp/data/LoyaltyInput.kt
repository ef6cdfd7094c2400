/*
 * Serializable holder for a loyalty code and its format.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Only code is required; format may be omitted when deserializing.
 */
@Serializable data class LoyaltyInput(val code: String, val format: String = "")
