/*
 * Uploads a prescription photo through the view model, then passes the old photos plus the new one
 * to onPhotos, or stores the failure message in uploadError.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.RxPhoto
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.uploadRxPhotoAndAdd(
    vm: AppViewModel,
    context: Context,
    uri: Uri,
    onPhotos: (List<RxPhoto>) -> Unit,
    photos: List<RxPhoto>,
    uploadError: MutableState<String?>,
    uploading: MutableState<Boolean>,
) {
    vm.uploadRxPhoto(context, uri).onSuccess { photo ->
        onPhotos(photos + photo) }.onFailure { error ->
        uploadError.value = error.message }
    // This runs after either outcome, so the uploading flag clears on success and on failure.
    uploading.value = false
}
