/*
 * Key function that ignores its argument and always returns null.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

internal object DriverItemKeyDefault : kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
