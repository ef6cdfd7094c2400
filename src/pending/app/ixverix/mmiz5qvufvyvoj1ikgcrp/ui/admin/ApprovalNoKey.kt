package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

// Default content type for approval list items: always null.
object ApprovalNoKey : (Nothing) -> Any? {
    /**
     * This never actually runs, since no value of type Nothing exists.
     */
    override fun invoke(item: Nothing): Any? = null
}
