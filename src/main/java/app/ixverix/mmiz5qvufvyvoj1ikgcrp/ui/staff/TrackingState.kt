package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

/**
 * UI state of location tracking. [running] is true while tracking is active; [denied] is
 * true when starting it was refused. [retry] re-attempts the start.
 */
internal class TrackingState(
    val running: Boolean,
    val denied: Boolean,
    val retry: () -> Unit,
)
