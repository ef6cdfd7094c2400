/*
 * Maps a lazy-list index to the key that the given function returns for that entry.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminLogEntry

class AdminLogItemKey(private val key: (AdminLogEntry) -> Any, private val items: List<AdminLogEntry>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
