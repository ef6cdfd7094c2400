package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.RxPhoto
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

/** Uploads one prescription photo, adds it to [photos] or sets [error], then counts the upload as finished. */
internal suspend fun uploadPrescriptionPhoto(
    vm: AppViewModel,
    context: Context,
    uri: Uri,
    photos: MutableState<List<RxPhoto>>,
    error: MutableState<String?>,
    sending: MutableIntState,
) {
    vm.uploadRxPhoto(context, uri).fold(
        onSuccess = { photos.value = photos.value + it },
        onFailure = { error.value = it.message },
    )
    // Counted down on success and failure alike, so the pending count drops once per upload.
    sending.intValue--
}
