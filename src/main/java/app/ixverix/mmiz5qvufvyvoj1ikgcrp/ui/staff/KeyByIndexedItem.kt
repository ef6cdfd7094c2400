/*
 * Builds a lazy-list key from both the index and the item stored there.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

class KeyByIndexedItem<T>(
	private val key: (Int, T) -> Any,
	private val items: List<T>,
) : (Int) -> Any {
	override fun invoke(index: Int) = key(index, items[index])
}
