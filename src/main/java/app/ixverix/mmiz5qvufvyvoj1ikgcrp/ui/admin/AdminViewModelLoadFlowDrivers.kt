/*
 * Returns the drivers from the API; no state changes, errors reach the caller.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Driver

internal class AdminViewModelLoadFlowDrivers(private val viewModel: AdminViewModel) {
    suspend fun run(): List<Driver> = viewModel.api.drivers()
}
