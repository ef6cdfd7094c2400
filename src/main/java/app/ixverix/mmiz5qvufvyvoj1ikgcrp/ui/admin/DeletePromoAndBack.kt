/*
 * Deletes a promo through the view model, then either runs onBack on success or stores the
 * failure's message in errorState.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Promo

internal suspend fun deletePromoAndBack(
  vm: AdminViewModel,
  live: Promo,
  onBack: Function0<Unit>,
  errorState: MutableState<String?>,
) {
  vm.deletePromo(live).fold(
      onSuccess = { onBack.invoke() },
      onFailure = { err ->
        errorState.value = err.message
      }
  )
}
