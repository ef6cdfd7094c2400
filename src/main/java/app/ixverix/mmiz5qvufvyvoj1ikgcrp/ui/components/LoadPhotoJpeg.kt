package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import android.content.Context
import android.net.Uri
import kotlin.coroutines.cancellation.CancellationException
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.loadResizedJpeg

/**
 * Loads the picked photo as a resized JPEG and passes it to [onJpeg], or an
 * error message to [onError] when it can't be read.
 */
internal suspend fun loadPhotoJpeg(
    context: Context,
    uri: Uri,
    onJpeg: (ByteArray) -> Unit,
    onError: (String) -> Unit,
) {
    // runCatching also catches cancellation, so it is rethrown instead of being reported to
    // onError.
    runCatching { loadResizedJpeg(context, uri, 1200) }
        .onSuccess(onJpeg)
        .onFailure {
            if (it is CancellationException) throw it
            onError("Impossible de lire la photo. Réessayez.")
        }
}
