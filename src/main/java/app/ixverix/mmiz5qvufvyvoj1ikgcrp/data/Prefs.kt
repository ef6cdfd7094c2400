package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Local prefs + the auth session (token + user are persisted so a returning user
 * stays logged in).
 */
class Prefs(context: Context) {
    /**
     * Every value below, including the session, lives in this file, so renaming it drops them all.
     */
    private val sp = context.getSharedPreferences("somba_tinda", Context.MODE_PRIVATE)

    /**
     * Generated on first read and stored, so later reads return the same id until app data is
     * cleared.
     */
    val deviceId: String get() = sp.getString(KEY_DEVICE, null) ?: run {
        val id = UUID.randomUUID().toString()
        sp.edit().putString(KEY_DEVICE, id).apply()
        id
    }

    /**
     * Falls back to "Gombe" without writing it, so the default holds until a commune is set.
     */
    var commune: String
        get() = sp.getString(KEY_COMMUNE, null) ?: "Gombe"
        set(value) { sp.edit().putString(KEY_COMMUNE, value).apply() }

    /** Active city, "kinshasa" when none is stored. */
    var cityId: String
        get() = sp.getString("city_id", null) ?: "kinshasa"
        set(value) { sp.edit().putString("city_id", value).apply() }

    // ── Checkout memory: the last details the person used, remembered for the
    // next delivery. ──
    var name: String get() = sp.getString("name", "") ?: ""; set(v) = sp.edit().putString("name", v).apply()
    var phone: String get() = sp.getString("phone", "") ?: ""; set(v) = sp.edit().putString("phone", v).apply()
    var address: String get() = sp.getString("address", "") ?: ""; set(v) = sp.edit().putString("address", v).apply()
    var landmark: String get() = sp.getString("landmark", "") ?: ""; set(v) = sp.edit().putString("landmark", v).apply()
    var payment: String get() = sp.getString("payment", "") ?: ""; set(v) = sp.edit().putString("payment", v).apply()

    /** Remembered delivery pin; "forOther" keeps a separate spot for deliveries
     * to someone else. Null when none is stored or it can't be parsed. */
    fun deliveryPin(forOther: Boolean): app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.GeoPoint? =
        sp.getString(if (forOther) "pin_other" else "pin_self", null)?.let {
            // Malformed stored JSON reads as no pin instead of throwing.
            runCatching { json.decodeFromString<app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.GeoPoint>(it) }.getOrNull()
        }

    /**
     * A null point stores null, which removes the key for that slot.
     */
    fun setDeliveryPin(forOther: Boolean, point: app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.GeoPoint?) {
        sp.edit().putString(
            if (forOther) "pin_other" else "pin_self",
            point?.let { json.encodeToString(it) },
        ).apply()
    }

    /** Orders already prompted for a review. */
    var promptedReviews: Set<String>
        get() = sp.getStringSet("prompted_reviews", emptySet())?.toSet() ?: emptySet()
        set(v) = sp.edit().putStringSet("prompted_reviews", v.toSet()).apply()

    /** Whether the notification permission has already been asked for. */
    var notificationsAsked: Boolean
        get() = sp.getBoolean("notifications_asked", false)
        set(v) = sp.edit().putBoolean("notifications_asked", v).apply()

    // ── Auth session ──
    var token: String?
        get() = sp.getString("session_token", null)
        set(value) { sp.edit().putString("session_token", value).apply() }

    var user: User?
        get() = sp.getString("session_user", null)?.let {
            // An unreadable stored user reads as null, and the token is left as it is.
            runCatching { json.decodeFromString<User>(it) }.getOrNull()
        }
        set(value) {
            // Setting null removes the stored user.
            sp.edit().putString("session_user", value?.let { json.encodeToString(it) }).apply()
        }

    private companion object {
        const val KEY_DEVICE = "device_id"
        const val KEY_COMMUNE = "commune"
        /**
         * Unknown fields in stored JSON are skipped, so pins and users saved with extra fields
         * still decode.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
