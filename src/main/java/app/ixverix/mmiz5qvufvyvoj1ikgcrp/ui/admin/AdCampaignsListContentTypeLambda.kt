package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

/** Type de contenu d'un élément : applique [contentType] à l'élément situé à l'indice donné. */
class AdCampaignsListContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * index must be within items; a null result means no content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
