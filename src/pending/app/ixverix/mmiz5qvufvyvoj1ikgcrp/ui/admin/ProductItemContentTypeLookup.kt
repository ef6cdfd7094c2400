/*
 * Gives a lazy list the content type for an index by applying contentType to items[index]; the
 * index must lie within items.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product

internal class ProductItemContentTypeLookup(
    private val contentType: kotlin.jvm.functions.Function1<Product, kotlin.Any?>,
    private val items: List<Product>
) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
