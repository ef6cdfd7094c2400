package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import android.content.Context
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.XYTileSource

/**
 * OpenStreetMap settings shared by the app's maps: the tile source, and a
 * one-time osmdroid setup that sets the user agent and keeps the tile cache
 * in the app's cache directory.
 */
internal object Osm {
    /**
     * Volatile makes the flag visible across threads, but two threads may both run the setup,
     * writing the same values.
     */
    @Volatile
    private var configured = false

    fun configure(context: Context) {
        if (configured) return
        val config = Configuration.getInstance()
        // OpenStreetMap's tile servers expect an identifying user agent.
        config.userAgentValue = context.packageName
        val base = File(context.cacheDir, "osmdroid")
        config.osmdroidBasePath = base
        config.osmdroidTileCache = File(base, "tiles")
        configured = true
    }

    /**
     * Zoom levels 0 to 19, with 256-pixel PNG tiles.
     */
    val tiles: XYTileSource = XYTileSource(
        "SombaOSM",
        0, 19, 256, ".png",
        arrayOf("https://tile.openstreetmap.org/"),
        "© OpenStreetMap contributors",
    )
}
