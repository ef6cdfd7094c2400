/*
 * Adapts a per-account content type function into an index-based one for lazy list items.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAccount

/** Тип содержимого элемента списка администраторов по индексу. */
internal class AdminAccountsItemContentType(
    private val contentType: (AdminAccount) -> Any?,
    private val items: List<AdminAccount>,
) : (Int) -> Any? {
    /**
     * A lookup outside the list throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
