/*
 * Turns a per-item contentType function into an index-based one, and any index outside items
 * throws.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

class StoreAvailContentTypeItems <T> (private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any?  {
    override operator fun invoke(index: Int) = contentType(items[index])
}
