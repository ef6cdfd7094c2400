package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdPrices
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class AdPricesSave(
    private val vm: AdminViewModel,
    private val next: Ref.ObjectRef<AdPrices>,
    private val errorMessage: MutableState<String?>,
    private val saving: MutableState<Boolean>
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // next.element is read when the coroutine runs, so the latest prices assigned to the
        // shared Ref are saved.
        vm.saveAdPrices(next.element)
            .onFailure { errorMessage.value = it.message }
        // No navigation here; reset either way.
        saving.value = false
    }
}
