/*
 * Shows one fixed message, set when the object is built, in the given snackbar host.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.material3.SnackbarHostState

internal class ShowContactFailure(
    private val snackbar: SnackbarHostState,
    private val msg: String,
) {
    suspend operator fun invoke() {
        // showSnackbar suspends until the snackbar is dismissed, so this must run inside a
        // coroutine.
        snackbar.showSnackbar(msg)
    }
}
