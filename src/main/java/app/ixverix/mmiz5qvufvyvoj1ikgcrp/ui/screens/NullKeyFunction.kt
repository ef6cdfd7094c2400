package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

// Returns no value for any item.
object NullKeyFunction : (Any) -> Any? {
    /**
     * The argument is never read; every call yields null.
     */
    override fun invoke(item: Any): Any? = null
}
