package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from serialized input and then take those values.
 */
@Serializable
data class User(
    val id: Long,
    val phone: String,
    val name: String,
    val role: String,
    val active: Boolean = true,
    val moto: String? = null,
    val plate: String? = null,
    /** Pour role=magasin : code boutique associé. */
    val storeId: String? = null,
    val storeName: String? = null,
    val mustChangePassword: Boolean = false,
    /** Ville d'activité. */
    val cityId: String = "kinshasa",
    /** Version des CGU acceptées (0 = jamais accepté). */
    val termsVersion: Int = 0,
    /** Date de l'acceptation des CGU (null = jamais). */
    val termsAcceptedAt: Long? = null,
) {
    /**
     * Roles match exact, case-sensitive strings, so at most one flag is true; any other role
     * leaves all three false.
     */
    val isAdmin get() = role == "admin"
    val isStore get() = role == "magasin"
    val isDriver get() = role == "livreur"
}
