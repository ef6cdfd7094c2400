/*
 * Turns the checkout screen's many inputs into one zero-argument function the Order button can
 * hold. Plain values such as signedIn, valid, the form strings and pin are fixed when the object
 * is built, so a new instance is needed to pick up later edits to them. The MutableState fields
 * are live holders, handed by reference to the shared submit function.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.runtime.MutableState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.GeoPoint
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.PromoCheck
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * The Order-button handler: passes the captured checkout state on to `submit`.
 */
internal class SubmitCheckoutAction(
    private val signedIn: Boolean,
    private val onSignIn: () -> Unit,
    private val valid: Boolean,
    private val vm: AppViewModel,
    private val scope: CoroutineScope,
    private val showErrors: MutableState<Boolean>,
    private val cashOtherValue: Int?,
    private val name: String?,
    private val phone: String?,
    private val address: String?,
    private val landmark: String?,
    private val pin: GeoPoint?,
    private val closed: Boolean,
    private val chosen: Long?,
    private val cashChoice: MutableState<Int?>,
    private val commune: MutableState<String?>,
    private val payment: MutableState<String?>,
    private val tip: MutableState<Int?>,
    private val forOther: MutableState<Boolean>,
    private val recipientPays: MutableState<Boolean>,
    private val useLoyalty: MutableState<Boolean>,
    private val promo: MutableState<PromoCheck?>,
    private val placed: MutableState<Order?>,
    private val serverError: MutableState<String?>,
) : () -> Unit {

    /**
     * Implementing () -> Unit lets an instance be passed wherever a plain click callback is
     * expected.
     */
    override fun invoke() {
        // Arguments are positional, so their order must match submit's parameters exactly; several
        // share a type (String?, MutableState<Boolean>), so a swap would still compile.
        submit(
            signedIn, onSignIn, valid, vm, scope, showErrors,
            cashOtherValue, name, phone, address, landmark, pin, closed, chosen, cashChoice,
            commune, payment, tip, forOther, recipientPays,
            useLoyalty, promo, placed, serverError,
        )
    }
}
