/*
 * Draws one row of an admin product lazy list when called with the item scope, the row index, the
 * composer and change flags. It reads the product at that index and emits
 * AdminListsKt.AdminProductRow with an edit handler, a stock handler and an animateItem modifier.
 * Both handlers are kept in the composer's remembered slots and rebuilt only when their inputs
 * change. When the flags report that neither the scope nor the index changed, the composer may
 * skip the body.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product

internal class ProductItemContent(
    private val items: List<Product>,
    private val onEdit: (productId: String) -> Unit,
    private val vm: AdminViewModel
) : kotlin.jvm.functions.Function4<LazyItemScope, kotlin.Int, Composer, kotlin.Int, kotlin.Unit> {
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Mark the parameters whose change state the caller did not supply
        var `$dirty` = `$changed`
        // When the caller left a parameter's two change bits at zero, the composer is asked
        // directly, and the answer is recorded in those bits.
        if (`$changed` and 0b0110 == 0) {
            `$dirty` = `$dirty` or
                (if (`$composer`.changed(`$this$items`)) 0b0100 else 0b0010)
        }
        if (`$changed` and 0b00110000 == 0) {
            `$dirty` = `$dirty` or
                (if (`$composer`.changed(index)) 0b00100000 else 0b00010000)
        }
        // Skipping is possible only when the masked flags equal 0b10010010; any other value forces
        // the body to run.
        if (`$composer`.shouldExecute(`$dirty` and 0b10010011 != 0b10010010, `$dirty` and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // index must lie within items, else the lookup throws.
            val p = items[index]
            `$composer`.startReplaceGroup(374385080)
            sourceInformation(`$composer`, "CN(p)*146@7099L16,146@7128L21,146@7070L115:AdminLists.kt#215c39")
            // animateItem needs the LazyItemScope receiver, hence the with block.
            val r = with(`$this$items`) { Modifier.animateItem() }
            // Click handlers are remembered per product and recreated when their inputs change
            sourceInformationMarkerStart(`$composer`, 1120456424, "CC(remember):AdminLists.kt#9igjgp")
            // A new ProductEditClick is made only if onEdit or the product changed, or nothing was
            // remembered yet; otherwise the cached one is reused.
            val editInvalid = `$composer`.changed(onEdit) or `$composer`.changed(p)
            var editCached = `$composer`.rememberedValue()
            if (editInvalid || editCached === Composer.Empty) {
                editCached = ProductEditClick(onEdit = onEdit, product = p)
                `$composer`.updateRememberedValue(editCached)
            }
            @Suppress("UNCHECKED_CAST")
            val face = editCached as () -> Unit
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerStart(`$composer`, 1120457357, "CC(remember):AdminLists.kt#9igjgp")
            // vm is compared by instance and the product by value.
            val stockInvalid = `$composer`.changedInstance(vm) or `$composer`.changed(p)
            var stockCached = `$composer`.rememberedValue()
            if (stockInvalid || stockCached === Composer.Empty) {
                stockCached = ProductStockToggle(vm = vm, product = p)
                `$composer`.updateRememberedValue(stockCached)
            }
            @Suppress("UNCHECKED_CAST")
            val face1 = stockCached as () -> Unit
            sourceInformationMarkerEnd(`$composer`)
            // The trailing zeros pass no change or default flags to the row.
            AdminListsKt.AdminProductRow(p, face, face1, r, `$composer`, 0, 0)
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the composer keeps the previous output of this group.
            `$composer`.skipToGroupEnd()
        }
    }
}
