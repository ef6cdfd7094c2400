/*
 * Resolves a commune name to coordinates through three levels: an in-process map, then
 * SharedPreferences, then a network search. center drives the lookup and calls search only while
 * holding a mutex, so requests run one at a time with a pause after each. A point that passes
 * isInCity is stored in both caches under the same lowercased key. A failed or rejected lookup is
 * not stored, so the next call tries the network again.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import android.content.Context
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.BuildConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.GeoPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Centre géographique approximatif d'une commune, dérivé de son nom ("Commune, Ville")
 * via une recherche d'adresse au format Nominatim. Le résultat est mémorisé (mémoire + disque)
 * pour ne refaire le réseau qu'une fois.
 */
object CommuneGeocoder {
    /** Recherche d'adresse, servie à côté de l'API de l'app (BuildConfig.API_BASE_URL). */
    private val searchUrl = BuildConfig.API_BASE_URL.trimEnd('/') + "/search"
    private val memory = HashMap<String, GeoPoint>()
    private val lock = Mutex()

    suspend fun center(context: Context, cityId: String, cityName: String, commune: String): GeoPoint? {
        if (commune.isBlank()) return null
        // The key is lowercased, so "Gombe" and "gombe" share one entry; cityId "kin" with commune
        // "Gombe" gives "kin/gombe".
        val key = "$cityId/$commune".lowercase()
        memory[key]?.let { return it }

        val prefs = context.getSharedPreferences("somba_geocode", Context.MODE_PRIVATE)
        // Values are stored as "lat,lng". A malformed value fails the null checks and falls
        // through to the network.
        prefs.getString(key, null)?.split(',')?.let { parts ->
            val lat = parts.getOrNull(0)?.toDoubleOrNull()
            val lng = parts.getOrNull(1)?.toDoubleOrNull()
            if (lat != null && lng != null) {
                return GeoPoint(lat, lng).also { memory[key] = it }
            }
        }

        return lock.withLock {
            // This is checked again after taking the lock, because the caller that held it before
            // may already have stored this point.
            memory[key]?.let { return@withLock it }
            // Pause d'une seconde après chaque requête ; un point hors de la ville est ignoré.
            val point = withContext(Dispatchers.IO) {
                // Any exception from search becomes null, and the sleep still runs, so a failed
                // request also waits one second.
                runCatching { search(context, "$commune, $cityName") }.getOrNull()
                    .also { Thread.sleep(1000) }
            }?.takeIf { it.isInCity(cityId) } ?: return@withLock null
            memory[key] = point
            prefs.edit().putString(key, "${point.lat},${point.lng}").apply()
            point
        }
    }

    /**
     * This call blocks on network I/O on the calling thread, which is why center runs it on
     * Dispatchers.IO. It keeps only the first result.
     */
    fun search(context: Context, query: String): GeoPoint? {
        val url = URL(
            "$searchUrl?format=json&limit=1&countrycodes=cd&accept-language=fr&q=" +
                URLEncoder.encode(query, "UTF-8"),
        )
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("User-Agent", "${context.packageName} (Somba Sikoyo Android)")
        }
        return try {
            // Returning inside try still runs finally, so the connection is disconnected on every
            // path.
            if (connection.responseCode != 200) return null
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // An empty array gives null. A body that is not a JSON array throws, and center turns
            // that into null.
            val first = Json.parseToJsonElement(body).jsonArray.firstOrNull()?.jsonObject ?: return null
            // The coordinates are read as string content and then parsed, and a missing or
            // non-numeric field gives null.
            val lat = first["lat"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: return null
            val lon = first["lon"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: return null
            GeoPoint(lat, lon)
        } finally {
            connection.disconnect()
        }
    }
}
