/*
 * Parameterless click handler that asks the view model to toggle stock for the captured product.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product

internal class ProductStockToggle(
    private val vm: AdminViewModel,
    private val product: Product
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        vm.toggleStock(product)
    }
}
