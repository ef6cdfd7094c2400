package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

/** Clé d'un élément : applique [key] à l'élément situé à l'indice donné. */
class AdCampaignsListKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Keys must differ between items; Compose rejects duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
