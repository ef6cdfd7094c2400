/*
 * Builds a save action that persists the photo-required flag v through savePhotoRequired. On
 * failure it puts on back to the opposite of v and shows the message, and saving is cleared either
 * way.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SupportSettings

@Composable
internal fun rememberPhotoRequiredSave(
    model: AdminViewModel,
    settings: SupportSettings,
    v: Boolean,
    on: MutableState<Boolean>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
): () -> Unit {
    val scope = rememberCoroutineScope()
    return {
        scope.launch {
            // v is the value this composable was called with, not a fresh read of on when the
            // coroutine runs.
            val result = model.savePhotoRequired(settings, v)
            result.onFailure {
                // Revert the toggle when the save fails
                on.value = !v
                error.value = it.message
            }
            saving.value = false
        }
    }
}
