/*
 * Renders one city as a chip and reports its id when the chip is clicked.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import androidx.compose.runtime.Composable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.City

@Composable
internal fun CityItemContent(c: City, selectedCityId: String?, onSelectCity: (String) -> Unit) {
    // A null selectedCityId never matches, so no chip shows as selected.
    val selected = c.id == selectedCityId
    CityChip(city = c, selected = selected, onClick = { onSelectCity(c.id) })
}
