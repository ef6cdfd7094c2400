package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui

/**
 * Quién está operando la app: como repartidor o como tienda. La identidad
 * activa se cambia sin rehacer el login.
 */
sealed interface ActAs {
    /**
     * Shared by both spaces so the UI can show the active identity without checking which kind it
     * is.
     */
    val name: String

    /** Operar como repartidor. */
    data class DriverSpace(val driverId: Long, override val name: String) : ActAs

    /** Operar como tienda. */
    data class StoreSpace(val storeId: String, override val name: String) : ActAs
}
