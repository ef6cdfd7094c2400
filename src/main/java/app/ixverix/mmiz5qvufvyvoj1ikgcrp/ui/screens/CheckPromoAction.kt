package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.PromoCheck
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

/** Checks the entered promo code through the ViewModel. */
internal class CheckPromoAction(private val vm: AppViewModel) {
    /**
     * Failures come back inside the Result instead of being thrown; call from a coroutine.
     */
    suspend operator fun invoke(code: String): Result<PromoCheck> = vm.checkPromo(code)
}
