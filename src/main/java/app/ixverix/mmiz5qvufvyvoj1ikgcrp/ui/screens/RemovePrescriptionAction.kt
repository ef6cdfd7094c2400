/*
 * Wraps the view model's removePrescription call as a no-argument callback.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

internal class RemovePrescriptionAction(
    private val receiver: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.removePrescription()
    }
}
