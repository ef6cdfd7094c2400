/*
 * Maps a promo kind's stored key to a kind with its display label and hint text.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

enum class PromoKind(val key: String, val label: String, val hint: String) {
    Percent("percent", "Pourcentage", "Ex. -10 % sur toutes les courses du magasin"),
    Amount("amount", "Montant fixe", "Ex. -5 000 FC sur les courses"),
    Products("products", "Sur des produits", "Pourcentage sur les produits choisis seulement");

    companion object {
        /**
         * Linear search by key; any unmatched key, including an empty one, returns Percent rather
         * than throwing.
         */
        fun of(key: String): PromoKind = entries.firstOrNull { it.key == key } ?: Percent
    }
}
