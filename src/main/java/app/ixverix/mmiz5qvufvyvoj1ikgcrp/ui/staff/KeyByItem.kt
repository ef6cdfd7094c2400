/*
 * Builds a lazy-list key from the item at the given index.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

class KeyByItem<T>(
	private val key: (T) -> Any,
	private val items: List<T>,
) : (Int) -> Any {
	override fun invoke(index: Int) = key(items[index])
}
