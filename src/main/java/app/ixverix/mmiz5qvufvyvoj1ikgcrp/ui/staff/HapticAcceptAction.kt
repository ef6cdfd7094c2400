/*
 * A click handler that plays a text-handle-move haptic pulse and then asks the view model to
 * accept the bound order.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

internal class HapticAcceptAction(
  private val haptics: HapticFeedback,
  private val vm: DriverSpaceViewModel,
  private val order: Order,
) : () -> Unit {
  override fun invoke() {
    // The pulse is issued before the accept call, so it plays whatever accept then does.
    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    vm.accept(order)
  }
}
