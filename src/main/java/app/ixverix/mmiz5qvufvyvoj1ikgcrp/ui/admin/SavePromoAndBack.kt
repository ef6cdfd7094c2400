/*
 * Saves promo input under the given id through the view model, then runs onBack on success or
 * stores the failure's message in errorState.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.PromoInput

internal suspend fun savePromoAndBack(
  vm: AdminViewModel,
  id: Long?,
  input: PromoInput,
  onBack: Function0<Unit>,
  errorState: MutableState<String?>,
  savingState: MutableState<Boolean>,
) {
  vm.savePromo(id, input).fold(
      onSuccess = { onBack.invoke() },
      onFailure = { err ->
        errorState.value = err.message
      }
  )
  // Runs after either outcome, including after onBack has returned.
  savingState.value = false
}
