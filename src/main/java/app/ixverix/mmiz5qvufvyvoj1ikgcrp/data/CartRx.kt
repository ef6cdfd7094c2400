package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

/** Рецепт в корзине. Снимает требование минимальной суммы заказа. */
data class CartRx(
    val photos: List<RxPhoto>,
    val comment: String,
)
