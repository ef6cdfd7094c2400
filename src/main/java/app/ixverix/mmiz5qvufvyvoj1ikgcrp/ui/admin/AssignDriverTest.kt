/*
 * Asks the admin view model to assign a driver to an order in test mode, then clears the busy
 * flag.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

// Affectation d'un livreur en mode test.
internal suspend fun assignDriverForTest(
    vm: AdminViewModel,
    order: Order,
    driverId: Long,
    busyState: MutableState<Boolean>,
) {
    vm.assignDriverForTest(order.id, driverId)
    // Reached only once the assignment call returns without throwing.
    busyState.value = false
}
