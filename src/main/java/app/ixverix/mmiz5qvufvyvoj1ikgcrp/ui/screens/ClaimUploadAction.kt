/*
 * Bundles a shared photo list, uploading flag, error holder, scope and upload callback so that
 * callers pass only a Context and a Uri.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal class ClaimUploadAction(
    private val photos: SnapshotStateList<String>,
    private val scope: CoroutineScope,
    private val uploading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val onUploadPhoto: suspend (Context, Uri) -> Result<String>,
) {
    operator fun invoke(context: Context, uri: Uri) {
        // Every call hands upload the same captured objects, so repeated uploads share one list,
        // one flag and one error holder.
        upload(photos, scope, uploading, error, onUploadPhoto, context, uri)
    }
}
