/*
 * Maps a lazy-list index to the key that the given function returns for that approval item.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ApprovalItem

class ApprovalItemKey(private val key: (ApprovalItem) -> Any, private val items: List<ApprovalItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
