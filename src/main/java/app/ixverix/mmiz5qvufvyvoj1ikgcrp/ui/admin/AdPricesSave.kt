package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdPrices
import kotlinx.coroutines.CoroutineScope

internal class AdPricesSave(
    private val vm: AdminViewModel,
    private val next: MutableState<AdPrices>,
    private val errorMessage: MutableState<String?>,
    private val saving: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // next.value is read when the coroutine runs, so the latest prices assigned to the
        // shared state are saved.
        vm.saveAdPrices(next.value)
            .onFailure { errorMessage.value = it.message }
        // No navigation here; reset either way.
        saving.value = false
    }
}
