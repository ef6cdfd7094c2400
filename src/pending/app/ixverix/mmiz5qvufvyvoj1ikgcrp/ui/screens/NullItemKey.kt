package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

/**
 * Yields null for every item. The Nothing? return type allows no other value.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
