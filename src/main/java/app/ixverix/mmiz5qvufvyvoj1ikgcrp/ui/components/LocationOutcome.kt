/*
 * Models the four results a location request can end in; only Found carries a point, and the rest
 * are singletons.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.GeoPoint

/** Résultat d'une demande de localisation. */
sealed interface LocationOutcome {
    data class Found(val point: GeoPoint) : LocationOutcome
    data object NotFound : LocationOutcome
    data object Off : LocationOutcome
    data object Denied : LocationOutcome
}
