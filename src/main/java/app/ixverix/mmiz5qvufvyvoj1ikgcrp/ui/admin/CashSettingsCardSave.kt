/*
 * Builds a save action whose coroutine, in the composition's scope, passes the toggle and limit to
 * saveCashSettings, reports any failure through error and then clears saving.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SupportSettings

@Composable
internal fun rememberCashSave(
    model: AdminViewModel,
    current: SupportSettings,
    maxInt: Int?,
    on: MutableState<Boolean>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
): () -> Unit {
    val scope = rememberCoroutineScope()
    return {
        scope.launch {
            val v = on.value
            // A null maxInt sends current.cashMax, so the stored limit is kept.
            val result = model.saveCashSettings(current, v, maxInt ?: current.cashMax)
            result.onFailure { error.value = it.message }
            saving.value = false
        }
    }
}
