/*
 * Gives a lazy list the key for an index by applying key to the product there; an index outside
 * items throws.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product

internal class ProductItemKeyLookup(
    private val key: kotlin.jvm.functions.Function1<Product, kotlin.Any>,
    private val items: List<Product>
) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
