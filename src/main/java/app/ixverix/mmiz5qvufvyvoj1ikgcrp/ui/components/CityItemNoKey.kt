/*
 * Ignores its argument and always returns null, for any item.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

internal object CityItemNoKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
