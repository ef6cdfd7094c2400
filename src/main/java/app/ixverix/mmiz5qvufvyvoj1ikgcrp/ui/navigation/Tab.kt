package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

// ---------- Top-level destinations ----------

internal data class Tab(val route: String, val label: String, val icon: ImageVector, val selectedIcon: ImageVector)
