package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

// Returns no content type for any item.
object NullContentTypeFunction : (Any) -> Any? {
    /**
     * The argument is never read; every call yields null.
     */
    override fun invoke(item: Any): Any? = null
}
