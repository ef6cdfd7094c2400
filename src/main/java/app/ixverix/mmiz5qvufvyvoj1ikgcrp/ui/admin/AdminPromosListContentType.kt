/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

internal fun AdminPromosListContentType(contentType: Function1<Any?, Any?>, items: List<Any?>):
    Function1<Int, Any?> = { i: Int ->
  contentType.invoke(items[i])
}
