/*
 * Adapts a list of AdminReview claims into a lazy list's item-content lambda that renders the
 * claim at each index with ClaimRow.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminReview

class ClaimsListItemContent(
    private val items: List<AdminReview>,
    private val onOpen: (AdminReview) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val claim = items[index]
        ClaimRow(
            claim,
            remember(onOpen, claim) { { onOpen(claim) } },
            with(scope) { Modifier.animateItem() },
        )
    }
}
