/*
 * Deletes the product with the given id, calling onBack on success or storing the failure message
 * in errorState, and then resets savingState to false.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState

internal suspend fun productEditorDelete(
    vm: AdminViewModel,
    id: String,
    onBack: () -> Unit,
    errorState: MutableState<String?>,
    savingState: MutableState<Boolean>,
) {
    vm.deleteProduct(id).fold(
        onSuccess = { onBack() },
        onFailure = { e -> errorState.setProductError(e.message) },
    )
    // Runs after either outcome.
    savingState.setProductSaving(false)
}

private fun MutableState<String?>.setProductError(v: String?) { this.value = v }
private fun MutableState<Boolean>.setProductSaving(v: Boolean) { this.value = v }
