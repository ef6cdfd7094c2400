/*
 * Holds build-time configuration constants and mirrors each of them in a map keyed by the
 * constant's own name, so code can look a value up either directly or by string.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp

object Config {
    /**
     * Each entry pairs a literal key with the same-named const below; adding a new constant needs
     * an entry here too, or lookups by name will miss it.
     */
    val allValues: Map<String, String> = mapOf(
        "EXPO_PUBLIC_PROJECT_ID" to EXPO_PUBLIC_PROJECT_ID,
        "EXPO_PUBLIC_RORK_API_BASE_URL" to EXPO_PUBLIC_RORK_API_BASE_URL,
        "EXPO_PUBLIC_RORK_AUTH_URL" to EXPO_PUBLIC_RORK_AUTH_URL,
        "EXPO_PUBLIC_RORK_FUNCTIONS_URL" to EXPO_PUBLIC_RORK_FUNCTIONS_URL,
        "EXPO_PUBLIC_RORK_TOOLKIT_SECRET_KEY" to EXPO_PUBLIC_RORK_TOOLKIT_SECRET_KEY,
        "EXPO_PUBLIC_TEAM_ID" to EXPO_PUBLIC_TEAM_ID,
        "EXPO_PUBLIC_TOOLKIT_URL" to EXPO_PUBLIC_TOOLKIT_URL,
    )
    const val EXPO_PUBLIC_PROJECT_ID = ""
    const val EXPO_PUBLIC_RORK_API_BASE_URL = ""
    const val EXPO_PUBLIC_RORK_AUTH_URL = ""
    const val EXPO_PUBLIC_RORK_FUNCTIONS_URL = ""
    const val EXPO_PUBLIC_RORK_TOOLKIT_SECRET_KEY = ""
    const val EXPO_PUBLIC_TEAM_ID = ""
    const val EXPO_PUBLIC_TOOLKIT_URL = ""
}
