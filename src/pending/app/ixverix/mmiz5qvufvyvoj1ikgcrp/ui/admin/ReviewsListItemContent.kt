/*
 * Adapts reviews into a lazy list's item-content lambda that renders each AdminReview with
 * AdminReviewCard, flagged when its id is in busy.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminReview

class ReviewsListItemContent(
    private val items: List<AdminReview>,
    private val busy: Set<String>,
    private val onToggle: (AdminReview) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val review = items[index]
        // The second argument is true only while busy contains review.id; the toggle lambda is
        // remembered per onToggle and review, so it is rebuilt only when either changes.
        AdminReviewCard(
            review,
            busy.contains(review.id),
            remember(onToggle, review) { { onToggle(review) } },
            with(scope) { Modifier.animateItem() },
        )
    }
}
