/*
 * Saves the ad input under the given id, which may be null, then goes back on success or puts the
 * failure's message into errorMessage, and finally clears the saving flag.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdInput
import kotlinx.coroutines.CoroutineScope

internal class AdEditorSave(
    private val vm: AdminViewModel,
    private val id: Long?,
    private val input: AdInput,
    private val onBack: () -> Unit,
    private val errorMessage: MutableState<String?>,
    private val saving: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        vm.saveAd(id, input)
            .onSuccess { onBack() }
            .onFailure { errorMessage.value = it.message }
        saving.value = false
    }
}
