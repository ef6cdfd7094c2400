/*
 * Builds the per-index content lambda for a lazy list of promos. Each call takes the promo at the
 * given index and renders a PromoListCard with an item-animation modifier from the lazy item
 * scope. A dirty mask records whether the scope and index changed, and rendering is skipped when
 * the mask shows nothing to redo. The click callback is remembered per item and rebuilt only when
 * onOpen or the promo instance changes, so the card keeps the same callback across recompositions.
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

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Promo

private fun AdminPromosListItemContent(
  items: List<Promo>,
  onOpen: Function1<Long, Unit>,
): Function4<LazyItemScope, Int, Composer, Int, Unit> = { it: LazyItemScope,
      index: Int, `$composer`: Composer, `$changed`: Int ->
  sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
  var `$dirty` = `$changed`
  // Record whether the scope and the index changed since the last composition.
  if (`$changed` and 0x6 == 0) {
    `$dirty` = `$dirty` or if (`$composer`.changed(it)) 0x4 else 0x2
  }
  if (`$changed` and 0x30 == 0) {
    `$dirty` = `$dirty` or if (`$composer`.changed(index)) 0x20 else 0x10
  }
  if (`$composer`.shouldExecute(`$dirty` and 0x93 != 0x92, `$dirty` and 0x1)) {
    if (isTraceInProgress()) {
      traceEventStart(
          802480018,
          `$dirty`,
          -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
      )
    }
    // The index comes from the lazy list and must lie within items; an out-of-range index throws.
    val p = items[index]
    `$composer`.startReplaceGroup(-574131608)
    sourceInformation(`$composer`, "CN(p)*99@4520L16,99@4493L79:AdminPromos.kt#215c39")
    sourceInformationMarkerStart(`$composer`, 1644048412, "CC(remember):AdminPromos.kt#9igjgp")
    // Reuse the click callback unless the handler or the promo changed.
    val invalid = `$composer`.changed(onOpen) or `$composer`.changedInstance(p)
    var remembered = `$composer`.rememberedValue()
    // Composer.Empty means this slot has no stored value yet, so a callback is created even when
    // nothing changed.
    if (invalid || remembered === Composer.Empty) {
      remembered = { onOpen.invoke(p.id) }
      `$composer`.updateRememberedValue(remembered)
    }
    @Suppress("UNCHECKED_CAST")
    val onOpenPromo = remembered as Function0<Unit>
    sourceInformationMarkerEnd(`$composer`)
    PromoListCard(
        p,
        onOpenPromo,
        with(it) { Modifier.animateItem() },
        `$composer`,
        0,
        0
    )
    `$composer`.endReplaceGroup()
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  } else {
    `$composer`.skipToGroupEnd()
  }
}
