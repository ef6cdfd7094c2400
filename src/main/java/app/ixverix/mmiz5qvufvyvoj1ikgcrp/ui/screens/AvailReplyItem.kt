/*
 * Renders one row of the availability results by taking the reply at the given index and passing
 * it to ReplyCard. It also passes the request quantity, the photo and busy state shared by all
 * rows, and three remembered callback objects. Each row reads its own photos from rxPhotos by
 * reply id, and shows as busy only while busyReply holds that id.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AvailReply
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AvailRequest
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.RxPhoto
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope

// Content of one reply row in the availability results list.
internal class AvailReplyItem(
    private val items: List<AvailReply>,
    private val request: AvailRequest,
    private val open: Boolean,
    private val vm: AppViewModel,
    private val onCheckout: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val rxPhotos: MutableState<Map<Long, List<RxPhoto>>>,
    private val busyReply: MutableState<Long?>,
    private val confirmCart: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws IndexOutOfBoundsException, so the list's item count must
        // match items.size.
        val reply = items[index]
        // The fourth argument is true only when the reply needs a prescription and the request has
        // no photo URL, and a reply with no rxPhotos entry gets an empty list.
        ReplyCard(
            reply,
            request.quantity,
            open,
            reply.rxRequired && request.photoUrl == null,
            rxPhotos.value[reply.id] ?: emptyList(),
            remember(reply) {
                ReplyPhotoSelect(
                    reply = reply,
                    rxPhotos = rxPhotos,
                )
            },
            vm,
            busyReply.value == reply.id,
            remember(vm, request, onCheckout, reply) {
                // A new action is built only when one of the remember keys changes.
                ReplyCheckoutAction(
                    vm = vm,
                    request = request,
                    rxPhotos = rxPhotos,
                    reply = reply,
                    confirmCart = confirmCart,
                    onCheckout = onCheckout,
                )
            },
            remember(reply, coroutineScope, vm) {
                ReplyAddAction(
                    vm = vm,
                    error = error,
                    busyReply = busyReply,
                    coroutineScope = coroutineScope,
                    reply = reply,
                )
            },
        )
    }
}
