package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui

/** What a screen shows for data that is fetched: loading, the data, or the message of a failure. */
sealed interface Loadable<out T> {
    data object Loading : Loadable<Nothing>
    data class Ready<T>(val data: T) : Loadable<T>
    data class Failed(val message: String) : Loadable<Nothing>
}
