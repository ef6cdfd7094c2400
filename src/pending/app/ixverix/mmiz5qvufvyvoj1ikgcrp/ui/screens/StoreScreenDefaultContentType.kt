package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

/** Content type used for lazy list items when none is given. */
object StoreScreenDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        // Returning null gives every item the same content type.
        return null
    }
}
