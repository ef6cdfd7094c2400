/*
 * Turns a parameterless click into an edit request for the captured product's id.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product

internal class ProductEditClick(
    private val onEdit: (productId: String) -> Unit,
    private val product: Product
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        onEdit(product.id)
    }
}
