package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

/** Type de contenu par défaut des éléments : aucun. */
object AdCampaignsListNullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so no item is told apart by type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
