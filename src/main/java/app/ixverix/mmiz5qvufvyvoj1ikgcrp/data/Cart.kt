package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

/**
 * Корзина:
 *  - заказ доступен только когда не пустая и покрывает минимум (либо рецепт)
 */
data class Cart(
    val storeId: String? = null,
    val storeName: String? = null,
    val lines: List<CartLine> = emptyList(),
    val deliveryFee: Int = SombaConfig.DELIVERY_FEE,
    val minOrder: Int = SombaConfig.MIN_ORDER,
    val rx: CartRx? = null,
    val availReplyId: Long? = null,
    val availRxPhotoIds: List<String> = emptyList(),
) {
    val subtotal: Int get() = lines.sumOf { it.product.price * it.quantity }
    val itemCount: Int get() = lines.sumOf { it.quantity }

    /**
     * A cart holding only a prescription counts as non-empty, so it can be ordered with no lines
     * and no minimum.
     */
    val isEmpty: Boolean get() = lines.isEmpty() && rx == null
    val hasRx: Boolean get() = rx != null

    /** Сколько не хватает до минимума. 0 — минимум набран или есть рецепт. */
    val missing: Int get() = if (hasRx) 0 else (minOrder - subtotal).coerceAtLeast(0)

    /** Доступен ли «Заказать»: корзина не пуста и минимум набран. */
    val canOrder: Boolean get() = !isEmpty && missing == 0

    /**
     * With only a prescription, total is just deliveryFee, e.g. 0 + 15_000 = 15_000.
     */
    val total: Int get() = if (isEmpty) 0 else subtotal + deliveryFee

    /**
     * Reads only the first line with this id; returns 0 when none matches.
     */
    fun quantityOf(productId: String): Int =
        lines.firstOrNull { it.product.id == productId }?.quantity ?: 0
}
