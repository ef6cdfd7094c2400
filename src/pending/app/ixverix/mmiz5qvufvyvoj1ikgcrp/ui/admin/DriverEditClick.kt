/*
 * Turns a parameterless click into an edit request that carries the captured driver's id, so the
 * row's callback needs no arguments.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Driver

internal class DriverEditClick(
    private val onEdit: (driverId: Long) -> Unit,
    private val driver: Driver
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        onEdit(driver.id)
    }
}
