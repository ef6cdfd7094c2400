/*
 * Gives composables a commune's centre point, which stays null until the lookup in produceState's
 * coroutine finishes.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.GeoPoint

@Composable
fun rememberCommuneCenter(cityId: String, cityName: String, commune: String): GeoPoint? {
    val context = LocalContext.current
    // Only cityId and commune restart the lookup, so changing cityName alone keeps the previous
    // result.
    return produceState(initialValue = null as GeoPoint?, cityId, commune) {
        value = CommuneGeocoder.center(context.applicationContext, cityId, cityName, commune)
    }.value
}
