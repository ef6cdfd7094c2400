/*
 * One cart entry: Cart totals price times quantity across these lines.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

data class CartLine(
    val product: Product,
    val quantity: Int,
)
