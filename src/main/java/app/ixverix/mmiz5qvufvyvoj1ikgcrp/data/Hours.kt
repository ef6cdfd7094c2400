package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Libellés des heures de commande, à l'heure de Kinshasa. */
object Hours {
    /** "07:00" → "7h", "09:30" → "9h30". */
    fun label(hhmm: String): String = hourLabel(hhmm)

    /**
     * Quand les commandes rouvrent : "aujourd'hui 7h", "demain 7h" ou le jour de la semaine,
     * d'après nextOpenAt et l'heure du serveur ; l'heure d'ouverture seule quand nextOpenAt manque.
     */
    fun nextOpeningWord(hours: SupportSettings): String {
        val at = hours.nextOpenAt ?: return label(hours.orderOpen)
        val zone = ZoneId.of(SombaConfig.TIME_ZONE)
        val today = Instant.ofEpochMilli(hours.serverTime ?: System.currentTimeMillis()).atZone(zone).toLocalDate()
        val open = Instant.ofEpochMilli(at).atZone(zone)
        val day = when (open.toLocalDate()) {
            today -> "aujourd'hui"
            today.plusDays(1) -> "demain"
            else -> open.format(DateTimeFormatter.ofPattern("EEEE", Locale.FRENCH))
        }
        return "$day ${label(open.format(DateTimeFormatter.ofPattern("HH:mm")))}"
    }
}
