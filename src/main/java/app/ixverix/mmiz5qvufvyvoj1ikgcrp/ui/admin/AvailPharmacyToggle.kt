/*
 * Binds one store to a (Boolean) -> Unit callback that sends the new checked state, together with
 * that store's id, to the view model.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAvailStore

/**
 * Bascule la disponibilité partenaire d'une pharmacie via [AdminViewModel.setAvailPartner].
 */
internal class AvailPharmacyToggle(
    private val vm: AdminViewModel,
    private val store: AdminAvailStore,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        vm.setAvailPartner(store.id, checked)
    }
}
