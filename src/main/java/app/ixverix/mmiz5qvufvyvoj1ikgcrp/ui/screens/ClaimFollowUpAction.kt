package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import android.content.Context
import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException
import androidx.compose.runtime.MutableState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.openWhatsApp

/**
 * Sends a follow-up for an unanswered claim through WhatsApp; falls back to the
 * other contacts when the support settings can't be loaded or WhatsApp can't be opened.
 */
class ClaimFollowUpAction(
    private val order: Order,
    private val waited: Long,
    private val context: Context,
    private val onFallback: () -> Unit,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Any failure loading support settings, other than cancellation, becomes null and leads to the fallback.
        val settings = runCatching { SombaApi.support() }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
        // Cleared once loading ends, before WhatsApp opens, whether or not it succeeds.
        busy.value = false
        val message = "Bonjour Marché Exemple, je relance ma réclamation pour la commande " +
                order.displayNumber + " (${order.storeName}), signalée il y a " +
                sinceText(waited) + " et toujours sans réponse. Merci de me recontacter au ${order.phone}."
        // With null settings, openWhatsApp is never called; a false return also triggers the
        // fallback.
        if (settings == null || !openWhatsApp(context, settings.whatsapp, message)) {
            Toast.makeText(
                context,
                "WhatsApp indisponible, voici les autres contacts.",
                Toast.LENGTH_SHORT
            ).show()
            onFallback()
        }
    }
}
