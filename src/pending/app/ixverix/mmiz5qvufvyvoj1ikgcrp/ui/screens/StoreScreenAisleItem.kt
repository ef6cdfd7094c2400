/*
 * Renders one aisle as a filter chip in a lazy list, picked by index from the aisle names. The
 * chip is selected while the shared currentAisle state equals this aisle, so it updates whenever
 * that state changes elsewhere. A click finds the aisle's header position in headerIndex and
 * launches an animated scroll of listState on the supplied coroutine scope.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lazy list item content for one aisle chip; clicking it scrolls the list to that aisle's header. */
class StoreScreenAisleItem(
    private val items: List<String>,
    private val headerIndex: Map<String, Int>,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val currentAisle: State<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; an out-of-range index throws.
        val aisle = items[index]
        // Reading currentAisle.value during composition makes this item recompose whenever the
        // current aisle changes.
        val selected = aisle == currentAisle.value
        // The click lambda is remembered and keyed on what it captures, so the same instance is
        // reused across recompositions. An aisle with no entry in headerIndex makes the click do
        // nothing.
        FilterChip(
            selected = selected,
            onClick = remember(headerIndex, aisle, coroutineScope, listState) {
                { val headerIdx = headerIndex[aisle]; if (headerIdx != null) coroutineScope.launch { listState.animateScrollToItem(headerIdx) } }
            },
            label = { androidx.compose.material3.Text(aisle) },
            leadingIcon = {
                androidx.compose.material3.Icon(
                    Icons.Filled.Inventory2,
                    null,
                )
            },
            colors = FilterChipDefaults.filterChipColors(
                containerColor = Color.White,
                iconColor = Somba.green,
                selectedContainerColor = Somba.green,
                selectedLabelColor = Color.White,
                selectedLeadingIconColor = Somba.yellow,
            ),
            border = null,
        )
    }
}
