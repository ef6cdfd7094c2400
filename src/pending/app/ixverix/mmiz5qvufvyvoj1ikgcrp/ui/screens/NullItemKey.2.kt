package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

/**
 * Key function that returns null for every item, whatever it holds.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
