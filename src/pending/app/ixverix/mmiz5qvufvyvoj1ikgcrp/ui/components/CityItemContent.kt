package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.City

/**
 * Indices from the lazy list must stay within the items list given here.
 */
internal class CityItemContent(
    private val items: List<City>,
    private val selectedCityId: String?,
    private val onSelectCity: (String) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * City ids are non-null, so a null selectedCityId leaves every chip unselected. Clicking
     * passes that chip's id.
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val c = items[index]
        val selected = c.id == selectedCityId
        CityChip(city = c, selected = selected, onClick = { onSelectCity(c.id) })
    }

    // A composable lambda is compiled to a function taking the composer and change flags,
    // so the lazy list's arguments are handed straight to it.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        (content as Function4<LazyItemScope, Int, Composer, Int, Unit>)(scope, index, composer, changed)
    }
}
