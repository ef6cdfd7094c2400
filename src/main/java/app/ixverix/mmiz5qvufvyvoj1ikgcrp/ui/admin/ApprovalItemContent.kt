/*
 * Renders one approval card per lazy-list index, shown as busy while vm.deciding contains that
 * item's key. Approving triggers a long-press haptic and launches the decision in the passed
 * scope, putting any failure message into vm.message. Refusing only stores the item in the shared
 * refusing state.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ApprovalItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ApprovalItemContent(
    private val items: List<ApprovalItem>,
    private val vm: AdminViewModel,
    private val haptics: HapticFeedback,
    private val coroutineScope: CoroutineScope,
    private val refusing: MutableState<ApprovalItem?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Kind and id are joined by a colon, so kind post and id 7 give "post:7", which is the
        // value checked against vm.deciding.
        val key = "${item.kind}:${item.id}"
        val busy = vm.deciding.contains(key)
        ApprovalCard(
            item = item,
            busy = busy,
            onApprove = {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                coroutineScope.launch {
                    vm.decide(item, approve = true, reason = "")
                        .onFailure { vm.message = it.message }
                }
            },
            onRefuse = { refusing.value = item },
            modifier = with(scope) { Modifier.animateItem() }
        )
    }
}
