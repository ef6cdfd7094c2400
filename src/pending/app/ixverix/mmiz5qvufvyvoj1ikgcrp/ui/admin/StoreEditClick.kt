/*
 * Turns a parameterless click into an edit request for the captured store's id.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store

internal class StoreEditClick(
    private val onEdit: (storeId: String) -> Unit,
    private val store: Store
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        onEdit(store.id)
    }
}
