/*
 * Builds the support form's save action: its coroutine copies initial with the edited contact,
 * hours and pharmacy fields, passes the result to saveSupport, writes any failure message into
 * error and then clears saving.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SupportSettings

@Composable
internal fun rememberSaveSupport(
    model: AdminViewModel,
    initial: SupportSettings,
    phone: MutableState<String>,
    whatsapp: MutableState<String>,
    open: MutableState<String>,
    close: MutableState<String>,
    oOpen: MutableState<String>,
    oClose: MutableState<String>,
    cutPct: Int?,
    rxFeeInt: Int?,
    rxMinInt: Int?,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
): () -> Unit {
    val scope = rememberCoroutineScope()
    return {
        scope.launch {
            // The first six values are positional, so they follow the order of SupportSettings'
            // properties; only phone and whatsapp are trimmed, and a null cutPct, rxFeeInt or
            // rxMinInt is stored as null rather than keeping initial's value.
            val supportFormSettings = initial.copy(
                phone.value.trim(),
                whatsapp.value.trim(),
                open.value,
                close.value,
                oOpen.value,
                oClose.value,
                deliveryCutPct = cutPct,
                pharmacyFee = rxFeeInt,
                pharmacyMin = rxMinInt,
            )
            val result = model.saveSupport(supportFormSettings)
            result.onFailure { error.value = it.message }
            saving.value = false
        }
    }
}
