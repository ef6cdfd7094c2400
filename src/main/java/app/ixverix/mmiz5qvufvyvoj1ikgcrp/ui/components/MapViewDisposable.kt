package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.osmdroid.views.MapView

/** Removes the map's lifecycle observer, then pauses and detaches the map when the view leaves. */
internal class MapViewDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer goes first so no later lifecycle event can reach the map once it is paused
        // and detached.
        lifecycle.removeObserver(observer)
        mapView.onPause()
        mapView.onDetach()
    }
}
