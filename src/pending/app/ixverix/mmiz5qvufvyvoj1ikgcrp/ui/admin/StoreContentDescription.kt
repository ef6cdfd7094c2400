/*
 * Sets the accessibility description from the captured store's active flag, giving "Magasin actif"
 * when it is true and "Magasin désactivé" otherwise.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store

internal class StoreContentDescription(
    private val store: Store
) : kotlin.jvm.functions.Function1<SemanticsPropertyReceiver, kotlin.Unit> {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.contentDescription = if (store.active) "Magasin actif" else "Magasin désactivé"
    }
}
