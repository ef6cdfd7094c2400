package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Auto-refresh loop for staff screens.
 *
 * Calls the latest callback with `true` on its very first run and `false`
 * afterwards, then waits the current interval in 1 s steps before the next call.
 * The interval is read again at every step, so a change applies right away.
 */
private fun autoRefreshLoop(
    latest: State<(Boolean) -> Unit>,
    interval: State<Long>,
): suspend CoroutineScope.() -> Unit {
    // first lives outside the returned block, so running the same block again starts with false.
    var first = true
    return {
        while (true) {
            latest.value(first)
            first = false
            var waited = 0L
            // Waits round up to whole seconds: 20_000 ms is 20 steps, 1_500 ms is 2. An interval
            // of zero or less skips the wait.
            while (waited < interval.value) {
                delay(1000L)
                waited += 1000L
            }
        }
    }
}

/**
 * Runs [onTick] now and then every [intervalMs] while the caller is on screen; the latest
 * callback and interval are always used.
 */
@Composable
fun AutoRefreshEffect(intervalMs: Long = STAFF_REFRESH_MS, onTick: (initial: Boolean) -> Unit) {
    LaunchedEffect(Unit, autoRefreshLoop(rememberUpdatedState(onTick), rememberUpdatedState(intervalMs)))
}
