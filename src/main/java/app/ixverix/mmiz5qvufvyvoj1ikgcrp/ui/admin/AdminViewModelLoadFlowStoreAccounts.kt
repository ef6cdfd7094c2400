/*
 * Returns store accounts, passing null, with no state changes; errors reach the caller.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.User

internal class AdminViewModelLoadFlowStoreAccounts(private val viewModel: AdminViewModel) {
    suspend fun run(): List<User> = viewModel.api.storeAccounts(null)
}
