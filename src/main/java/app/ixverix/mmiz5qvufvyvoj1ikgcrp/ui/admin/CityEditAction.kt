/*
 * Binds one city to a no-argument callback that passes that city's id to onEdit.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.City

/**
 * Ouvre l'édition de la ville.
 */
internal class CityEditAction(
    private val onEdit: (String) -> Unit,
    private val city: City,
) : () -> Unit {
    override fun invoke() {
        onEdit(city.id)
    }
}
