/*
 * Maps a lazy-list index to the content type that the given function returns for the entry there.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminLogEntry

class AdminLogItemContentType(private val contentType: (AdminLogEntry) -> Any?, private val items: List<AdminLogEntry>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
