package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import android.util.Log
import io.ktor.serialization.ContentConvertException

/** A readable sentence for any failure: an [ApiException] already carries its own
 *  message; anything else is logged and reported plainly as a parsing, network or
 *  unexpected failure. */
fun Throwable.userMessage(): String {
    // An ApiException already holds a user-facing message, so only other failures are logged with
    // their stack trace.
    if (this !is ApiException) {
        Log.e("SombaApi", "Request failed", this)
    }
    // ApiException is checked first so its own message wins over the generic branches.
    return when (this) {
        is ApiException -> message ?: "Une erreur est survenue."
        is kotlinx.serialization.SerializationException,
        is ContentConvertException,
        is IllegalArgumentException -> "Réponse inattendue du serveur. Mettez l'application à jour ou réessayez."
        is java.io.IOException,
        is java.nio.channels.UnresolvedAddressException -> "Pas de connexion. Vérifiez votre réseau et réessayez."
        else -> "Une erreur est survenue (${this::class.simpleName}). Réessayez."
    }
}
