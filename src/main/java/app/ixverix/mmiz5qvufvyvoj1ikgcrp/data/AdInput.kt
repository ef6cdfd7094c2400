/*
 * Describes one ad as a serializable record: where it is placed, who advertises, what it shows and
 * targets, when it runs and how it is paid.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Only placement, startsAt and endsAt lack defaults, so decoding fails when they are absent; any
 * other missing field takes its default, such as currency "USD" or empty lists.
 */
@Serializable
data class AdInput(
    val placement: String,
    val advertiserStoreId: String? = null,
    val advertiserName: String = "",
    val advertiserPhone: String = "",
    val imageUrl: String? = null,
    val text: String = "",
    val ctaLabel: String = "",
    val targetStoreId: String? = null,
    val targetProductId: String? = null,
    val productIds: List<String> = emptyList(),
    val cityIds: List<String> = emptyList(),
    val startsAt: Long,
    val endsAt: Long,
    val price: Double = 0.0,
    val currency: String = "USD",
    val paymentMethod: String = "",
    val paid: Boolean = false,
    val freeLaunch: Boolean = false,
    val commune: String = ""
)
