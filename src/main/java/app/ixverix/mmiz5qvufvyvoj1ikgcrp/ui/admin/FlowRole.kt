package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.ui.graphics.Color
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/** Rôles des maillons du parcours (étiquette + couleurs de fond et de texte). */
internal enum class FlowRole(val label: String, val bg: Color, val fg: Color) {
    Client("CLIENT", Somba.greenSoft, Somba.green),
    Admin("ADMIN", Somba.greenDark, Color.White),
    /**
     * Store and Driver share onYellow text; only their backgrounds differ.
     */
    Store("MAGASIN", Somba.yellowSoft, Somba.onYellow),
    Driver("LIVREUR", Somba.yellow, Somba.onYellow)
}
