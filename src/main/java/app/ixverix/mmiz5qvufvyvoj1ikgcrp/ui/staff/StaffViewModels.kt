package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

/** Staff data refresh interval in milliseconds. */
const val STAFF_REFRESH_MS = 20_000L
