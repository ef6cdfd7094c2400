/*
 * Returns null for every commune name, including a null one.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

internal object CommuneItemNoKey : Function1<String?, Nothing?> {
    override fun invoke(item: String?): Nothing? = null
}
