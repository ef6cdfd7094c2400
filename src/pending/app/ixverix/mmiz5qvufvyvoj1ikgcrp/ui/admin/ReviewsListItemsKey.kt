/*
 * Maps a lazy-list index to an item key by applying key to the AdminReview at that index.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminReview

class ReviewsListItemsKey(
    private val key: (AdminReview) -> Any,
    private val items: List<AdminReview>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
