/*
 * Maps a list index to a content type by looking up the item at that index and passing it to
 * contentType.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

class ContentTypeByItem<T>(
	private val contentType: (T) -> Any?,
	private val items: List<T>,
) : (Int) -> Any? {
	override fun invoke(index: Int) = contentType(items[index])
}
