/*
 * Renders one driver row of a lazy list. It first uses change flags to decide whether the body
 * must run, and otherwise skips the whole group. When the body runs, it reads the driver at the
 * given index and checks whether that driver's id is in the view model's togglingDrivers. It then
 * remembers an edit click and an active toggle for that driver, and hands them, with an item
 * animation modifier, to DriverRow. The list, view model and edit callback are fixed at
 * construction, so every index passed in must fall within items.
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

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Driver

internal class DriverItemContent(
    private val items: List<Driver>,
    private val vm: AdminViewModel,
    private val onEdit: (driverId: Long) -> Unit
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
        // Bits 1–2 describe the item scope. When the caller left them zero, the composer is asked,
        // and 0b0100 is set if the scope changed or 0b0010 if it did not.
        if (`$changed` and 0b0110 == 0) {
            `$dirty` = `$dirty` or
                (if (`$composer`.changed(`$this$items`)) 0b0100 else 0b0010)
        }
        // Bits 4–5 do the same for index: 0b00100000 if it changed, 0b00010000 if it did not.
        if (`$changed` and 0b00110000 == 0) {
            `$dirty` = `$dirty` or
                (if (`$composer`.changed(index)) 0b00100000 else 0b00010000)
        }
        // The body is skipped only when the masked bits equal 0b10010010, which needs bit 7 from
        // the caller, both parameters marked same and bit 0 clear. For example, $changed = 0 with
        // nothing changed gives 0b00010010, so the body still runs.
        if (`$composer`.shouldExecute(`$dirty` and 0b10010011 != 0b10010010, `$dirty` and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // The list is read directly, so an index outside items throws
            // IndexOutOfBoundsException.
            val d = items[index]
            `$composer`.startReplaceGroup(394418535)
            sourceInformation(`$composer`, "CN(d)*313@15046L16,314@15102L43,310@14911L316:AdminLists.kt#215c39")
            // animateItem can only be called inside the lazy item scope, hence the with block.
            val r = with(`$this$items`) { Modifier.animateItem() }
            // True while the driver's id is in the view model's togglingDrivers; it is passed to
            // DriverRow as its second argument.
            val toggling = vm.togglingDrivers.contains(d.id)
            // Click handlers are remembered per driver and recreated when their inputs change
            sourceInformationMarkerStart(`$composer`, 1675295184, "CC(remember):AdminLists.kt#9igjgp")
            // A new DriverEditClick is stored only when onEdit or the driver differs from the last
            // pass, or when nothing is remembered yet (Composer.Empty). Otherwise the same
            // instance is reused.
            val editInvalid = `$composer`.changed(onEdit) or `$composer`.changed(d)
            var editCached = `$composer`.rememberedValue()
            if (editInvalid || editCached === Composer.Empty) {
                editCached = DriverEditClick(onEdit = onEdit, driver = d)
                `$composer`.updateRememberedValue(editCached)
            }
            @Suppress("UNCHECKED_CAST")
            val face = editCached as () -> Unit
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerStart(`$composer`, 1675297003, "CC(remember):AdminLists.kt#9igjgp")
            // vm is compared by instance and the driver by changed, so either a new view model
            // object or a different driver rebuilds the toggle.
            val toggleInvalid = `$composer`.changedInstance(vm) or `$composer`.changed(d)
            var toggleCached = `$composer`.rememberedValue()
            if (toggleInvalid || toggleCached === Composer.Empty) {
                toggleCached = DriverActiveToggle(vm = vm, driver = d)
                `$composer`.updateRememberedValue(toggleCached)
            }
            @Suppress("UNCHECKED_CAST")
            val face1 = toggleCached as (Boolean) -> Unit
            sourceInformationMarkerEnd(`$composer`)
            AdminListsKt.DriverRow(d, toggling, face, face1, r, `$composer`, 0, 0)
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing relevant changed, so the row emitted earlier is kept as it is.
            `$composer`.skipToGroupEnd()
        }
    }
}
