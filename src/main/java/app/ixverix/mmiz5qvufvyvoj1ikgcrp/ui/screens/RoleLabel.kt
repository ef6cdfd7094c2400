package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

/** Libellé d'un rôle de compte (admin, magasin, livreur ; tout autre rôle est un client). */
fun roleLabel(role: String): String = when (role) {
    "admin" -> "Administrateur"
    "magasin" -> "Magasin"
    "livreur" -> "Livreur"
    else -> "Client"
}
