/*
 * Turns a per-item key function into a key lookup by list index.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

internal fun AdminPromosListKey(key: Function1<Any?, Any>, items: List<Any?>): Function1<Int, Any> =
    { i: Int ->
  key.invoke(items[i])
}
