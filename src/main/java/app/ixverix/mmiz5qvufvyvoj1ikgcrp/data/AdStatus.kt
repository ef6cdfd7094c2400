/*
 * Maps stored string keys to lifecycle statuses that carry French display labels.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

/** Statut du cycle de vie d'une annonce. */
enum class AdStatus(val key: String, val label: String) {
    Scheduled("scheduled", "Programmée"),
    Running("running", "En cours"),
    Ended("ended", "Terminée"),
    Suspended("suspended", "Suspendue");

    companion object {
        /**
         * Matches the key exactly and case-sensitively; any unknown key, such as "Running" or
         * "paused", falls back to Scheduled.
         */
        fun of(key: String): AdStatus = entries.firstOrNull { it.key == key } ?: Scheduled
    }
}
