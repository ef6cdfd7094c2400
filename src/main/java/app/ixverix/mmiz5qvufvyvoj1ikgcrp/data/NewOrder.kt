/*
 * Describes a new order request as one serializable value: customer contact, delivery address with
 * optional coordinates, payment method, line items, and optional extras such as tip, cash amounts,
 * schedule, prescription, loyalty use and promo code.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * When decoding, any property without a default must be present or decoding fails, while missing
 * defaulted ones take their defaults. When encoding, kotlinx.serialization leaves defaulted values
 * out unless encodeDefaults is enabled.
 */
@Serializable
data class NewOrder(
    val deviceId: String,
    val storeId: String,
    val customerName: String,
    val phone: String,
    val commune: String,
    val address: String,
    val landmark: String,
    val paymentMethod: String,
    val items: List<NewOrderItem>,
    val tip: Int = 0,
    val cashBill: Int? = null,
    val cashGiven: Int? = null,
    val cityId: String = "kinshasa",
    val forOther: Boolean = false,
    val recipientPays: Boolean = false,
    val deliveryLat: Double? = null,
    val deliveryLng: Double? = null,
    val scheduledFor: Long? = null,
    val prescription: NewPrescription? = null,
    val adId: Long? = null,
    val useLoyalty: Boolean? = null,
    val promoCode: String? = null,
    val availReplyId: Long? = null,
)
