package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product

// Resolves the key of the product at the given index.
class ProductItemKeyLookup(
    private val key: (Product) -> Any,
    private val items: List<Product>,
) : (Int) -> Any {
    /**
     * index must lie in 0 until items.size, or List.get throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
