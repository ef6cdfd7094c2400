package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product

// Resolves the content type of the product at the given index.
class ProductItemContentTypeLookup(
    private val contentType: (Product) -> Any?,
    private val items: List<Product>,
) : (Int) -> Any? {
    /**
     * index must lie in 0 until items.size, or List.get throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
