package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store

/**
 * Holds the store captured at construction and passes it unchanged to toggleStore on every switch
 * change.
 */
internal class StoreActiveToggle(
    private val vm: AdminViewModel,
    private val store: Store
) : (Boolean) -> Unit {
    // The new switch state is ignored; the view model flips the store's state itself
    override fun invoke(checked: kotlin.Boolean) {
        vm.toggleStore(store)
    }
}
