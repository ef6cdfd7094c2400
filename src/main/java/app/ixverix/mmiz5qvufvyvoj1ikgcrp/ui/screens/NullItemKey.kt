package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

/**
 * Key function that returns null for every item, whatever it holds. The Nothing? return type
 * allows no other value.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
