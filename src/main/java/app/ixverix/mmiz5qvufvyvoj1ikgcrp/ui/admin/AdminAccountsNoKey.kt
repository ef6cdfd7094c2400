package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

/** Тип содержимого по умолчанию для списка администраторов: null. */
@Suppress("UNUSED_PARAMETER")
internal object AdminAccountsNoKey : (Any) -> Any? {
    /**
     * Returns null for every item, so items get no distinct type.
     */
    override fun invoke(item: Any): Any? = null
}
