/*
 * Maps a lazy-list index to a content type by applying contentType to the AdminReview at that
 * index.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminReview

class ReviewsListItemsContentType(
    private val contentType: (AdminReview) -> Any?,
    private val items: List<AdminReview>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
