package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.ixverix.driverapp.tracking.DriverTrackingService
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.LOCATION_PERMISSIONS
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.hasLocationPermission

@Composable
private fun rememberDriverTracking(active: Boolean): TrackingState {
    val context: Context = LocalContext.current
    val running by DriverTrackingService.running.collectAsStateWithLifecycle()
    // Saveable so a configuration change does not prompt again; denied is not saved but is
    // recomputed when the effect reruns.
    var asked by rememberSaveable { mutableStateOf(false) }
    var denied by remember { mutableStateOf(false) }

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Checks location only and ignores the result map, so a refused notification permission
        // still lets tracking start.
        denied = !hasLocationPermission(context)
        if (!denied) DriverTrackingService.start(context)
    }

    fun request() {
        val perms = LOCATION_PERMISSIONS.toMutableList()
        // Notification permission is only requested at runtime from API 33.
        if (Build.VERSION.SDK_INT >= 33) perms.add(Manifest.permission.POST_NOTIFICATIONS)
        launcher.launch(perms.toTypedArray())
    }

    // When active, start tracking; ask for permissions only once, then mark as denied.
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        if (hasLocationPermission(context)) {
            denied = false
            DriverTrackingService.start(context)
        } else if (!asked) {
            asked = true
            request()
        } else {
            denied = true
        }
    }

    // Unlike the effect, a manual tap requests permissions again even after an earlier refusal.
    val onToggle: () -> Unit = onToggle@{
        if (hasLocationPermission(context)) {
            denied = false
            DriverTrackingService.start(context)
        } else {
            request()
        }
    }

    return TrackingState(running, denied, onToggle)
}
