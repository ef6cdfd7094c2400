/*
 * Provides a function that ignores its argument and always returns null.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

/**
 * Renvoie toujours null.
 */
internal object AvailNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
