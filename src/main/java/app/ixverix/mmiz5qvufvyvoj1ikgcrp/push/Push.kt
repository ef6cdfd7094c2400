package app.ixverix.mmiz5qvufvyvoj1ikgcrp.push

import android.app.Application
import android.content.Context
import java.util.UUID

/**
 * The push token of this install. The code names no push provider library, so no provider is
 * asked: the token is made once, at the first start, and kept in this install's preferences. The
 * backend stores it with the session (SombaApi.registerPushToken) and drops it at sign-out.
 */
object Push {
    private var token: String? = null

    /** Runs once per process, from SombaApp.onCreate. */
    fun init(app: Application) {
        val prefs = app.getSharedPreferences("push", Context.MODE_PRIVATE)
        token = prefs.getString("token", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
    }

    fun token(): String? = token
}
