package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ProductInput

internal suspend fun productEditorSave(
    vm: AdminViewModel,
    id: String?,
    priceInt: Int?,
    sid: String,
    pharmacy: Boolean,
    nameState: MutableState<String>,
    formatState: MutableState<String>,
    aisleState: MutableState<String>,
    photoUrlState: MutableState<String>,
    inStockState: MutableState<Boolean>,
    prescriptionState: MutableState<Boolean>,
    onBack: () -> Unit,
    errorState: MutableState<String?>,
    savingState: MutableState<Boolean>,
) {
    // Name and format are trimmed, while aisle and photo are kept as entered. A null price saves
    // as 0, and prescription is true only for a pharmacy store, so a ticked box elsewhere
    // saves false.
    val input = ProductInput(
        name = nameState.value.trim(),
        format = formatState.value.trim(),
        aisle = aisleState.value,
        price = priceInt ?: 0,
        storeId = sid,
        photoUrl = photoUrlState.value,
        inStock = inStockState.value,
        prescription = prescriptionState.value && pharmacy,
    )
    vm.saveProduct(id, input).fold(
        onSuccess = { onBack() },
        onFailure = { e -> errorState.setProductError(e.message) },
    )
    // Cleared whether the save succeeded or failed.
    savingState.setProductSaving(false)
}

private fun MutableState<String?>.setProductError(v: String?) { this.value = v }
private fun MutableState<Boolean>.setProductSaving(v: Boolean) { this.value = v }
