package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.GeoPoint
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/** Temps laissé à la source de localisation pour obtenir un point frais avant d'abandonner. */
private const val TIMEOUT_MS = 20_000L

/** Autorisations demandées lorsqu'on veut savoir où se trouve l'appareil. */
val LOCATION_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

/** L'appli a-t-elle déjà l'autorisation d'accéder à la position ? */
fun hasLocationPermission(context: Context): Boolean = LOCATION_PERMISSIONS.any { permission ->
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}

/** Message à montrer quand aucune position n'a pu être obtenue, selon la cause. */
fun LocationOutcome.problem(): String? = when (this) {
    is LocationOutcome.Found -> null
    LocationOutcome.Denied ->
        "Autorisez la localisation pour utiliser votre position, ou placez l'épingle sur la carte."
    LocationOutcome.Off ->
        "La localisation du téléphone est désactivée. Activez-la dans les réglages rapides, ou placez l'épingle sur la carte."
    LocationOutcome.NotFound ->
        "Position introuvable pour l'instant. Réessayez à l'extérieur, ou placez l'épingle sur la carte."
}

/**
 * Vrai si le point se trouve à 60 km au plus du centre de la ville. Sans centre connu
 * pour la ville, on laisse passer.
 */
fun GeoPoint.isInCity(cityId: String): Boolean {
    val center = SombaConfig.CITY_CENTERS[cityId] ?: return true
    // The bound is inclusive: exactly 60.0 km still counts as inside the city.
    return distanceKm(center) <= SombaConfig.CITY_RADIUS_KM
}

/**
 * Obtient la position du téléphone, ou indique pourquoi on ne l'obtient pas.
 *
 * Si une position a déjà été mesurée il y a moins de deux minutes, on la réutilise
 * immédiatement. Sinon on demande une mesure fraîche à la première source active,
 * avec repli sur le dernier point connu.
 */
@SuppressLint("MissingPermission")
suspend fun currentLocation(context: Context): LocationOutcome {
    // The permission check comes first, so Denied wins over Off.
    if (!hasLocationPermission(context)) return LocationOutcome.Denied
    val manager = context.getSystemService(LocationManager::class.java) ?: return LocationOutcome.NotFound

    // Sans la localisation système du téléphone, il n'y a rien à mesurer.
    if (!LocationManagerCompat.isLocationEnabled(manager)) return LocationOutcome.Off

    // The order matters: GPS is tried first for the fresh measurement. A provider whose check
    // throws counts as disabled.
    val sources = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .filter { provider ->
            runCatching { manager.isProviderEnabled(provider) }.getOrDefault(false)
        }

    // Dernier point mesuré récemment (moins de deux minutes) : inutile de relancer une mesure.
    val cached = sources.mapNotNull { provider ->
        @Suppress("DEPRECATION")
        runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
    }.maxByOrNull { it.time }
    // Location.time is in milliseconds since the epoch. A point measured 90 s ago is reused; one
    // measured 121 s ago triggers a fresh request.
    val recent = cached != null && System.currentTimeMillis() - cached.time < 120_000
    if (recent) return LocationOutcome.Found(GeoPoint(cached!!.latitude, cached.longitude))

    // Sinon : une vraie mesure, bornée à 20 s, sur la première source active.
    val provider = sources.firstOrNull()
    // With no active provider there is no fresh request, only the cached point.
    val fresh = when {
        provider != null -> withTimeoutOrNull(TIMEOUT_MS) {
            suspendCancellableCoroutine<Location?> { continuation ->
                val cancellation = CancellationSignal()
                // A 20 s timeout cancels this coroutine, and the signal then stops the pending
                // request so the provider does not keep measuring.
                continuation.invokeOnCancellation { cancellation.cancel() }
                try {
                    LocationManagerCompat.getCurrentLocation(
                        manager,
                        provider,
                        cancellation,
                        ContextCompat.getMainExecutor(context),
                    ) { location -> if (continuation.isActive) continuation.resume(location) }
                } catch (_: Throwable) {
                    // A request that throws resumes with null at once instead of waiting out the
                    // 20 s, so the code falls back to the cached point.
                    if (continuation.isActive) continuation.resume(null)
                }
            }
        }
        else -> null
    }
    // Si rien de nouveau, on se rabat sur le dernier point connu.
    val fallback = fresh ?: cached
    // The fallback can be a cached point older than two minutes; it is still reported as Found.
    if (fallback == null) return LocationOutcome.NotFound
    return LocationOutcome.Found(GeoPoint(fallback.latitude, fallback.longitude))
}

/**
 * Action « obtenir une position GPS », pour un bouton « Me localiser ». Quand la
 * localisation n'est PAS encore autorisée, cliquer sur le bouton DEMANDE d'abord
 * l'autorisation à l'utilisateur, puis devine directement la position — pas besoin de
 * cliquer deux fois. Une fois le résultat connu, [onResult] est appelé.
 */
@Composable
fun rememberLocationAction(onResult: (LocationOutcome) -> Unit): LocationAction {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The coroutine started by fetch calls the latest onResult, even if it changed while the
    // request was running.
    val callback by rememberUpdatedState(onResult)
    var busy by remember { mutableStateOf(false) }

    val fetch: () -> Unit = {
        busy = true
        scope.launch {
            val outcome = currentLocation(context)
            busy = false
            callback(outcome)
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        // Autorisation accordée : on enchaîne tout de suite sur la devinette.
        if (result.values.any { it }) fetch() else callback(LocationOutcome.Denied)
    }

    val run = {
        if (!busy) {
            if (hasLocationPermission(context)) fetch() else permissionLauncher.launch(LOCATION_PERMISSIONS)
        }
    }
    return LocationAction(busy = busy, run = run)
}

/**
 * Position actuelle de l'utilisateur, mise à jour toutes les [intervalMs].
 * La surveillance ne tourne que lorsque [active] est vrai, afin de ménager la batterie.
 */
@Composable
fun rememberMyPosition(active: Boolean, intervalMs: Long = 30_000L): MyPosition {
    val context = LocalContext.current
    var position by remember { mutableStateOf<GeoPoint?>(null) }
    var reason by remember { mutableStateOf<String?>(null) }
    var allowed by remember { mutableStateOf(hasLocationPermission(context)) }

    // Bouton « Me localiser » : demande d'abord l'autorisation, puis devine directement.
    val locateAction = rememberLocationAction { outcome ->
        allowed = hasLocationPermission(context)
        when (outcome) {
            is LocationOutcome.Found -> { position = outcome.point; reason = null }
            else -> reason = outcome.problem()
        }
    }

    // The loop restarts when active or allowed changes, and stops when this leaves the
    // composition.
    LaunchedEffect(active, allowed) {
        // Suivi continu tant que l'écran est actif. On ne DEMANDE jamais l'autorisation
        // en tâche de fond : si elle n'est pas déjà donnée, on n'affiche rien et on
        // attend qu'elle le soit.
        if (!active || !allowed) return@LaunchedEffect
        while (true) {
            // On failure the last known position is kept and only the reason is updated.
            when (val outcome = currentLocation(context)) {
                is LocationOutcome.Found -> { position = outcome.point; reason = null }
                else -> reason = outcome.problem()
            }
            // The wait starts after each measurement, so one cycle lasts intervalMs plus up to 20
            // s: with the default, 30 to 50 s.
            delay(intervalMs)
        }
    }

    return MyPosition(
        position,
        allowed,
        reason,
        locateAction.run,
    )
}
