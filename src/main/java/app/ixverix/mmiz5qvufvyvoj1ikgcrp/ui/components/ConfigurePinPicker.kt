package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.GeoPoint
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint as OsmGeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay

/**
 * Centres the pin picker's map on [start], or on the city when there is none,
 * and slides the camera to each tapped spot.
 */
internal fun configurePinPicker(mapView: MapView, start: GeoPoint?, cityId: String) {
    // Street-close on an existing point, else the whole city.
    mapView.controller.setZoom(if (start != null) 18.0 else 13.0)
    // With no start point the map opens on the city centre for cityId.
    mapView.controller.setCenter((start ?: SombaConfig.cityCenter(cityId)).osm())
    // A tap moves the camera smoothly to the tapped spot; long presses are ignored.
    mapView.overlays.add(
        MapEventsOverlay(object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: OsmGeoPoint): Boolean {
                mapView.controller.animateTo(p)
                // Returning true consumes the tap so it goes no further down the overlay list.
                return true
            }

            // False leaves long presses to the map and any other overlay.
            override fun longPressHelper(p: OsmGeoPoint): Boolean = false
        }),
    )
}
