/*
 * Sends a push for the ad, reports a failure's message through the view model, then clears the
 * sending flag.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.MutableState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Ad
import kotlinx.coroutines.CoroutineScope

internal class AdDetailSendPush(
    private val vm: AdminViewModel,
    private val ad: Ad,
    private val sending: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        vm.sendAdPush(ad).onFailure { vm.setMessage(it.message) }
        // Cleared whether or not the send succeeded.
        sending.value = false
    }
}
