/*
 * Turns a per-item key function into an index-based key lookup over items.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

class StoreAvailKeyItems <T> (private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any  {
    override operator fun invoke(index: Int) = key(items[index])
}
