package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.TagPicker
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import kotlinx.coroutines.CoroutineScope

@Composable
fun issueSections(
    selected: SnapshotStateList<String>,
    selectedProducts: SnapshotStateList<String>,
    summaryText: MutableState<String?>,
    scope: ColumnScope,
    isGood: Boolean,
    hasIssue: Boolean,
    issueText: MutableState<String?>,
    order: Order,
    summary: CoroutineScope,
    onSend: suspend (String, String?) -> SubmitOutcome,
    reviewPosted: MutableState<Boolean>,
) {
    // -------- "Tout va bien" --------
    TagQuestion("Tout va bien")
    // toSet() copies the current selection on each recomposition, while taps change the shared
    // list directly.
    TagPicker(
        options = SombaConfig.ORDER_GOOD,
        selected = selected.toSet(),
        onToggle = { selected.toggle(it) },
        issue = false,
    )

    // -------- "Un problème ?" --------
    TagQuestion("Un problème ?")
    // Both pickers read and toggle the same selected list, so tags from either group feed the
    // checks below. Every tap here also resets issueText to null.
    TagPicker(
        options = SombaConfig.ORDER_ISSUES,
        selected = selected.toSet(),
        onToggle = {
            selected.toggle(it)
            issueText.value = null
            // Clear the chosen products once no product-issue tag remains selected.
            if (selected.none { tag -> tag in SombaConfig.PRODUCT_ISSUE_TAGS }) {
                // This runs after the toggle, so it sees the new selection. Removing the last
                // product-issue tag drops every chosen product.
                selectedProducts.clear()
            }
            if (selected.none { tag -> tag in SombaConfig.ORDER_ISSUES }) {
                // summaryText is cleared only when no ORDER_ISSUES tag remains. Tags from
                // ORDER_GOOD do not keep it.
                summaryText.value = null
            }
        },
        issue = true,
    )
    // The product list shows only while isGood is true.
    scope.AnimatedVisibility(visible = isGood) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Spacer(Modifier.height(4.dp))
            TagQuestion("Quels produits sont concernés ?")
            // Rows are keyed by productId, so items with the same productId select and deselect
            // together.
            order.items.forEach { item ->
                val on = item.productId in selectedProducts
                // The background, icon and tint all follow on, which is read again from
                // selectedProducts on each recomposition.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (on) Somba.yellowSoft else Somba.canvas)
                        .clickable(onClick = {
                            selectedProducts.toggle(item.productId)
                        })
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(item.emoji, fontSize = 20.sp)
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) gives the name the remaining width, which keeps the icon at the
                    // end. Long names stop at two lines.
                    Text(
                        item.name,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Somba.ink,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Only the checked icon gets a contentDescription. The unchecked one passes
                    // null.
                    Icon(
                        if (on) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
                        contentDescription = if (on) "Sélectionné" else null,
                        tint = if (on) Somba.onYellow else Somba.line,
                    )
                }
            }
        }
    }

    // -------- Product follow-up --------
    scope.AnimatedVisibility(visible = hasIssue) {
        productFollowUp(
            scope = summary,
            onSend = onSend,
            summaryText = summaryText,
            reviewPosted = reviewPosted,
            issueText = issueText,
        )
    }
}
