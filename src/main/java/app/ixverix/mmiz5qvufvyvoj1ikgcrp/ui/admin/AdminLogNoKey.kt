package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

/** Тип содержимого по умолчанию для журнала: null. */
@Suppress("UNUSED_PARAMETER")
internal object AdminLogNoKey : (Any) -> Any? {
    /**
     * Returns null for every entry, so entries get no distinct type.
     */
    override fun invoke(item: Any): Any? = null
}
