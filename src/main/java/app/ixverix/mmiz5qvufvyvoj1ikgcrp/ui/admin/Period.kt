package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import java.util.Calendar

/** Période de filtrage proposée au sélecteur. */
enum class Period(val label: String) {
    Today("Aujourd'hui"),
    Week("7 jours"),
    Month("30 jours"),
    All("Tout");

    /** Borne basse (timestamp epoch ms) de la période ; null = sans limite. */
    fun since(): Long? {
        val now = System.currentTimeMillis()
        return when (this) {
            // Starts at local midnight in the default time zone, not 24 hours back.
            Today -> Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            Week -> now - 7 * 24 * 3_600_000L
            // The L suffix keeps the product in Long: 30 days is 2,592,000,000 ms, above Int max.
            Month -> now - 30 * 24 * 3_600_000L
            All -> null
        }
    }
}
