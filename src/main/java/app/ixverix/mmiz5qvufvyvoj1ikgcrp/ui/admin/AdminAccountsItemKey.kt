/*
 * Adapts a per-account key function into an index-based key lookup over a fixed item list.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAccount

/** Ключ элемента списка администраторов по индексу. */
internal class AdminAccountsItemKey(
    private val key: (AdminAccount) -> Any,
    private val items: List<AdminAccount>,
) : (Int) -> Any {
    /**
     * Unlike content types, keys here cannot be null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
