/*
 * Renders the saved card at a list index, deriving its busy flag and error text from shared states
 * and wiring its four actions to small handler objects. The busy and notice states hold a store
 * id, so only the matching card reacts: a notice of ("A", message) shows the message on card A
 * alone, and every other card gets null. All cards share the same showing, editing and removing
 * states, so setting one replaces whatever another card set.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope

class SavedCardItem(
    private val items: List<LoyaltyCard>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val haptics: HapticFeedback,
    private val busyStore: MutableState<String?>,
    private val notice: MutableState<Pair<String, String>?>,
    private val showing: MutableState<LoyaltyCard?>,
    private val editing: MutableState<LoyaltyCard?>,
    private val removing: MutableState<LoyaltyCard?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val card = items[index]
        // Handlers are remembered so the same instances are reused across recompositions while
        // their keys stay equal; the state holders are not keys because their values are read only
        // when a handler runs.
        SavedCard(
            card = card,
            isBusy = busyStore.value == card.storeId,
            errorMessage = notice.value?.takeIf { it.first == card.storeId }?.second,
            onShow = remember(card) { ShowCardAction(card, showing) },
            onRescan = remember(context, scope, vm, haptics, card) {
                RescanAction(card, context, notice, scope, busyStore, vm, haptics)
            },
            onEdit = remember(card) { EditCardAction(card, notice, editing) },
            onRemove = remember(card) { RemoveCardAction(card, removing) },
        )
    }
}
