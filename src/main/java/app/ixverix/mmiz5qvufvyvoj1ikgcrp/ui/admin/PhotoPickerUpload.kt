/*
 * Uploads the picked photo uri through the view model and passes the resulting string to
 * onUploaded on success, or writes the failure message to errorState, then clears busyState.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

internal suspend fun photoPickerUpload(
    vm: AdminViewModel,
    context: Context,
    uri: Uri,
    onUploaded: (String) -> Unit,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    vm.uploadPhoto(context, uri).fold(
        onSuccess = { onUploaded(it) },
        onFailure = { e -> errorState.setPhotoError(e.message) },
    )
    // Cleared on success and on failure alike.
    busyState.setPhotoBusy(false)
}

// Single-property state writers.
private fun MutableState<String?>.setPhotoError(v: String?) { this.value = v }
private fun MutableState<Boolean>.setPhotoBusy(v: Boolean) { this.value = v }
