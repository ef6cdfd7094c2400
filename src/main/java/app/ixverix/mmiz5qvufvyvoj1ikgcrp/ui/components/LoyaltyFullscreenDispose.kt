/*
 * Undoes a window's brightness and keep-screen-on overrides when its disposable effect ends,
 * restoring the saved brightness or, if none was saved, the system default.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class LoyaltyFullscreenDispose(
    private val window: Window?,
    private val before: Float?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null window makes disposal a no-op.
        window?.let { activeWindow ->
            activeWindow.attributes = activeWindow.attributes.apply {
                screenBrightness = before ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            }
            activeWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
