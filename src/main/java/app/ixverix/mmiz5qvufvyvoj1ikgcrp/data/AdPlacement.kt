/*
 * Defines the four ad placement kinds, each with a lookup key, a French display label and a hint.
 * The of lookup compares keys exactly, so "push" yields Push while "Push" falls back to Banner.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

enum class AdPlacement(val key: String, val label: String, val hint: String) {
    Banner("banner", "Bannière Accueil", "Grande image qui défile en haut de l'Accueil (5 au maximum en même temps)"),
    Featured("featured_store", "Magasin à la une", "Le magasin apparaît en premier dans la liste"),
    Products("sponsored_products", "Produits sponsorisés", "Jusqu'à 10 produits en premier dans les recherches et les rayons"),
    Push("push", "Notification sponsorisée", "Message aux clients d'une ville (1 par semaine et par client au maximum)");
    // Unknown keys fall back to Banner.
    companion object { fun of(key: String) = entries.find { it.key == key } ?: Banner }
}
