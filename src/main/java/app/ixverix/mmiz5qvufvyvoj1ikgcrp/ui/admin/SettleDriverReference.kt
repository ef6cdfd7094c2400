/*
 * Wraps an AdminViewModel as a (driverId, reference) callback.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

internal class SettleDriverReference(private val receiver: Any) : (Long, String) -> Unit {
    /**
     * The cast fails at call time unless receiver is an AdminViewModel.
     */
    override fun invoke(driverId: Long, reference: String) {
        (receiver as AdminViewModel).settleDriver(driverId, reference)
    }
}
