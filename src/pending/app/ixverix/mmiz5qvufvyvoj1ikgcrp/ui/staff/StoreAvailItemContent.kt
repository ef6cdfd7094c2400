package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreAvail
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreAvailAnswer

class StoreAvailItemContent(private val items: List<StoreAvail>, private val vm: StoreSpaceViewModel, private val pricing: MutableState<Pair<StoreAvail, Boolean>?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val av = items[i]
        // La carte reste verrouillée tant que sa réponse figure dans busyAvail.
        val busy = av.replyId in vm.busyAvail
        AvailRequestCard(
            av = av,
            busy = busy,
            // Les actions de prix passent par l'état `pricing` de ce parent.
            onPrice = remember(av) { { pricing.value = av to false } },
            onUnavailable = remember(vm, av) { { vm.answerAvail(av.replyId, StoreAvailAnswer("unavailable")) } },
            onConfirmPrice = remember(av) { { pricing.value = av to true } }
        )
    }
}
