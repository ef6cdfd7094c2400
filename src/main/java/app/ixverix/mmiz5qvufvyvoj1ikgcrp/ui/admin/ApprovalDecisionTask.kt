package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ApprovalItem

import kotlinx.coroutines.CoroutineScope

// Refuses the item with the entered reason; closes the dialog on success, shows the error otherwise.
internal class ApprovalDecisionTask(
    private val vm: AdminViewModel,
    private val item: ApprovalItem,
    private val reasonState: MutableState<String>,
    private val refusingState: MutableState<ApprovalItem?>,
    private val errorState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Surrounding whitespace is dropped, so a blank reason is sent as an empty string.
        val r = (reasonState.value).trim()
        // false refuses; on failure refusingState stays set, so the dialog remains open beside the
        // error.
        vm.decide(item, false, r)
            .onSuccess { refusingState.value = null }
            .onFailure { errorState.value = it.message }
    }
}
