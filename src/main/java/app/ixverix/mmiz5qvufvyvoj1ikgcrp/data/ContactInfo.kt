/*
 * Serializable holder of contact channels and of service and delivery hours.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoded input may omit any key.
 */
@Serializable
data class ContactInfo(
    val phone: String = "080 00 00 000",
    val whatsapp: String = "https://wa.me/243800000000",
    val email: String = "contact@shop.example",
    val facebook: String = "",
    val tiktok: String = "",
    val instagram: String = "",
    val website: String = "",
    val serviceHours: String = "7 jours sur 7, de 9h à 20h",
    val deliveryHours: String = "De 7h à 21h",
)
