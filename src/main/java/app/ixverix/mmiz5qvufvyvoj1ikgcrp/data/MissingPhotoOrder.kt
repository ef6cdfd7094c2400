package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

// Заказ без фото. Флаги noPickup / noDelivery / handoverNoPhoto отмечают этап,
// на котором нет фото: приёмка, доставка или выдача.
// deliveredAt — момент выдачи; 0, если не задан.
@Serializable data class MissingPhotoOrder(
    val number: String,
    val deliveredAt: Long = 0L,
    val noPickup: Boolean = false,
    val noDelivery: Boolean = false,
    val handoverNoPhoto: Boolean = false,
)
