package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.BuildConfig

/**
 * URL absolue d'une image : une URL complète est renvoyée telle quelle,
 * un chemin relatif est préfixé par l'hôte du backend (BuildConfig.API_BASE_URL).
 */
fun imageUrl(path: String?): String? = when {
    path.isNullOrBlank() -> null
    path.startsWith("http") -> path
    else -> BuildConfig.API_BASE_URL.trimEnd('/') + path
}

/** [imageUrl] du chemin reçu. */
@JvmName("imageUrlOf")
fun String?.imageUrl(): String? = imageUrl(this)

/** Libellé court d'une heure : "18:00" → "18h", "09:30" → "9h30". */
fun hourLabel(hhmm: String): String {
    // A missing or non-numeric hour becomes 0, and minutes stay as text.
    val h = hhmm.split(":").getOrNull(0)?.toIntOrNull() ?: 0
    val m = hhmm.split(":").getOrNull(1) ?: "00"
    return if (m == "00") "${h}h" else "${h}h$m"
}

/** Numéro de commande lisible. */
fun orderNumberOf(id: Long): String = "ST-" + id.toString().padStart(4, '0')

/**
 * Prix d'une annonce (amount + currency), dans SA devise.
 */
fun adPrice(amount: Double, currency: String): String =
    if (currency == "FC") fc(amount)
    else "${if (amount % 1.0 == 0.0) amount.toLong().toString() else "%.2f".format(java.util.Locale.FRANCE, amount)} $"

/** Numéro formaté pour la lecture (téléphone) : groupes de 2 (10 chiffres) ; sinon tel quel. */
fun prettyPhone(phone: String): String {
    if (phone.startsWith("+")) return phone
    val d = phone.filter { it.isDigit() }
    // Grouping is 3-2-2-3: "0812345678" gives "081 23 45 678".
    return if (d.length == 10) {
        "${d.substring(0, 3)} ${d.substring(3, 5)} ${d.substring(5, 7)} ${d.substring(7)}"
    } else phone
}

/**
 * Numéro formaté pour WhatsApp : les numéros commençant par "+" restent
 * tels quels ; sinon, 9 chiffres (sans le 0 initial) sont préfixés par
 * "+243" et séparés en groupes, les autres restent comme saisis.
 */
fun prettyWhatsapp(phone: String): String {
    if (phone.startsWith("+")) return phone
    // A leading 0 is dropped first: "0812345678" gives "+243 812 345 678".
    val d = phone.filter { it.isDigit() }.removePrefix("0")
    return if (d.length == 9) "+243 ${d.substring(0, 3)} ${d.substring(3, 6)} ${d.substring(6)}" else phone
}

fun fc(value: Int): String = fc(value.toLong())

/** [fc] du montant reçu. */
@JvmName("fcOf")
fun Int.fc(): String = fc(this)

/**
 * Ties round to the even neighbour, so 2.5 gives "2 FC".
 */
fun fc(value: Double): String = fc(kotlin.math.round(value).toLong())

/** Formateur monétaire : chiffres groupés par milliers, suffixe FC. */
fun fc(value: Long): String {
    val neg = value < 0
    val digits = kotlin.math.abs(value).toString()
    // Digits are grouped from the right by reversing, chunking by three and reversing back, with a
    // narrow no-break space between groups: 1234567 becomes "1 234 567".
    val grouped = digits.reversed().chunked(3).joinToString("\u202F").reversed()
    return (if (neg) "-" else "") + grouped + "\u00A0FC"
}
