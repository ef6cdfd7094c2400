/*
 * Bundles one card with everything the rescan helper needs, so a rescan of that card can be passed
 * around as a no-argument click handler. The busy and notice states it forwards are shared with
 * the other card handlers.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope

internal class RescanAction(
    private val card: LoyaltyCard,
    private val context: Context,
    private val notice: MutableState<Pair<String, String>?>,
    private val scope: CoroutineScope,
    private val busyStore: MutableState<String?>,
    private val vm: AppViewModel,
    private val haptics: HapticFeedback,
) : () -> Unit {
    override fun invoke() {
        rescan(context, notice, scope, busyStore, vm, haptics, card)
    }
}
