/*
 * Renders the list row at an index as a CityRow whose edit action reports that city's id to
 * onEdit.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.City

/**
 * Contenu d'une ligne de la liste des villes.
 */
internal class CityItemContent(
    private val items: List<City>,
    private val onEdit: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val city = items[index]
        // Remembered per onEdit and city, so the row keeps the same action object until either one
        // changes.
        val onCityEdit = remember(onEdit, city) { CityEditAction(onEdit, city) }
        CityRow(
            city = city,
            onEdit = onCityEdit,
        )
    }
}
