/*
 * Passes a switch's new state, with the captured driver, to the view model's setDriverActive; each
 * instance serves one driver row.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Driver

internal class DriverActiveToggle(
    private val vm: AdminViewModel,
    private val driver: Driver
) : kotlin.jvm.functions.Function1<kotlin.Boolean, kotlin.Unit> {
    override fun invoke(active: kotlin.Boolean) {
        vm.setDriverActive(driver, active)
    }
}
