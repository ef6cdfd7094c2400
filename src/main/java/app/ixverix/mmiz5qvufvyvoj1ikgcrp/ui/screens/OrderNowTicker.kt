/*
 * Feeds a Compose produced state with wall-clock milliseconds so that time-dependent text
 * refreshes.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

/**
 * Publishes the current time every 15 seconds.
 */
class OrderNowTicker(private val scope: ProduceStateScope<Long>) {
    suspend operator fun invoke() {
        // Stops only through coroutine cancellation, which delay observes.
        while (true) {
            scope.value = System.currentTimeMillis()
            delay(15_000)
        }
    }
}
