package app.ixverix.driverapp.tracking

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.MainActivity
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.LocationOutcome
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.currentLocation
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.hasLocationPermission
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Partage la position du livreur pendant la livraison : un service au premier plan (type
 * « location ») envoie la position toutes les 30 s tant qu'une de ses commandes est « Motard en
 * route », puis s'arrête de lui-même. Il est lancé depuis l'écran du livreur, application ouverte.
 */
class DriverTrackingService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Suivi des livraisons")
                .build(),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Position partagée avec le client")
            .setContentText("Mise à jour toutes les 30 secondes pendant la livraison.")
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // start() may be called again while the loop runs: one loop at a time.
        if (loop?.isActive != true) {
            _running.value = true
            loop = scope.launch { share() }
        }
        return START_NOT_STICKY
    }

    /** Envoie la position jusqu'à ce que plus aucune commande ne soit en route. */
    private suspend fun share() {
        while (hasLocationPermission(this)) {
            val outcome = currentLocation(this)
            if (outcome is LocationOutcome.Found) {
                val sent = runCatching { SombaApi.driverLocation(outcome.point) }
                // The server counts this driver's orders on the way; none left ends the sharing.
                if (sent.getOrNull()?.onTheWay == 0) break
                // A 401 clears the session token: signed out, nothing more to share.
                if (sent.isFailure && SombaApi.token == null) break
            }
            delay(INTERVAL_MS)
        }
        stopSelf()
    }

    override fun onDestroy() {
        scope.cancel()
        _running.value = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "driver_tracking"
        private const val NOTIFICATION_ID = 7301
        private const val INTERVAL_MS = 30_000L

        private val _running = MutableStateFlow(false)

        /** Vrai tant que la position est partagée. */
        val running: StateFlow<Boolean> = _running.asStateFlow()

        /** Lance le partage ; sans effet s'il tourne déjà. */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, DriverTrackingService::class.java))
        }
    }
}
