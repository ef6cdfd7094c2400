package app.ixverix.mmiz5qvufvyvoj1ikgcrp

import android.app.Application
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.push.Push
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory

/**
 * Application entry point; initialises [Push] and gives Coil's AsyncImage its image loader,
 * which fetches the photo URLs over HTTP.
 */
class SombaApp : Application(), SingletonImageLoader.Factory {
    override fun onCreate() {
        super.onCreate()
        // Runs once per process, before any activity is created.
        Push.init(this)
    }

    override fun newImageLoader(context: PlatformContext): ImageLoader =
        ImageLoader.Builder(context).components { add(OkHttpNetworkFetcherFactory()) }.build()
}
