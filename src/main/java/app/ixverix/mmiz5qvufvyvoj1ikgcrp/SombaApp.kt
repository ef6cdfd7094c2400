package app.ixverix.mmiz5qvufvyvoj1ikgcrp

import android.app.Application
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.push.Push

/**
 * Application entry point; initialises [Push].
 */
class SombaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs once per process, before any activity is created.
        Push.init(this)
    }
}
