/*
 * A function object that ignores its argument and always returns null.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

internal object AdminPromosListNullFunction : Function1<Any?, Nothing?> {
  public override operator fun invoke(it: Any?): Nothing? = null
}
