/*
 * Gives null as the content type for every index, but items[index] is still read first, so an
 * out-of-range index throws.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

class NullContentTypeByIndexedItem<T>(
	private val items: List<T>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		items[index]

		return null
	}
}
