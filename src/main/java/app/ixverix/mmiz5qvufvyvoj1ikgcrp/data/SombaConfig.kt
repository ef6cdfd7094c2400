/*
 * Holds the app's fixed values: fallback city figures, order status labels, payment methods,
 * review and claim tag lists, pharmacy and loyalty settings, and city map centers. Several values
 * are built from others at initialization, such as PAYMENT_METHODS, ALL_ISSUES and FALLBACK_CITY.
 * cityCenter falls back to the default city's point when an id is unknown.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

object SombaConfig {
    const val BACKEND_URL = "https://backend.example"
    /**
     * DELIVERY_FEE and MIN_ORDER feed the FALLBACK_CITY defined below.
     */
    const val DELIVERY_FEE = 15000
    const val MIN_ORDER = 40000

    const val SUPPORT_DEFAULT = "0800000000"
    const val TIME_ZONE = "Africa/Kinshasa"
    /**
     * DEFAULT_CITY is both FALLBACK_CITY's id and the key cityCenter falls back to, so it must
     * stay a key of CITY_CENTERS.
     */
    const val DEFAULT_CITY = "kinshasa"
    const val CITY_RADIUS_KM = 60.0

    const val MAP_TILE_URL = "https://tile.openstreetmap.org/"
    const val MAP_ATTRIBUTION = "© OpenStreetMap contributors"
    /**
     * 30_000 ms is 30 seconds.
     */
    const val DRIVER_LOCATION_INTERVAL_MS = 30_000L
    const val MAX_CODE_ATTEMPTS = 3
    const val MIN_PUBLIC_REVIEWS = 3

    const val LATE_AFTER_MS = 2 * 60 * 60 * 1000L // 2 hours

    // Order statuses
    const val RECEIVED = "Reçue"
    const val PREPARING = "En préparation"
    const val READY = "Prête"
    const val ON_THE_WAY = "Motard en route"
    /**
     * DELIVERED matches the literal "Livrée" that driverDeliver sends as the status.
     */
    const val DELIVERED = "Livrée"
    const val CANCELLED = "Annulée"

    const val CARD = "Carte bancaire"
    const val CASH = "Cash à la livraison"

    const val MAX_TIP = 100000
    /**
     * The presets start at 0, and all of them are below MAX_TIP.
     */
    val TIP_PRESETS = listOf(0, 1000, 2000, 5000)
    /** Mobile money operators; with card and cash they make up the payment methods. */
    val MOBILE_MONEY = listOf("M-Pesa", "Orange Money", "Airtel Money")
    /**
     * Built as the three MOBILE_MONEY names, then "Carte bancaire" (the same text as CARD), then
     * CASH, giving five entries in that order.
     */
    val PAYMENT_METHODS = MOBILE_MONEY + listOf("Carte bancaire", CASH)
    val DRIVER_PRAISE = listOf(
        "Poli et aimable", "Rapide", "Ponctuel", "Professionnel",
        "A bien trouvé l'adresse", "M'a appelé avant d'arriver", "Bonne communication",
        "Tenue propre", "A pris soin des courses", "Rendu la monnaie exacte",
    )
    val DRIVER_ISSUES = listOf(
        "En retard", "Impoli", "N'a pas trouvé l'adresse", "Ne répondait pas au téléphone",
        "Monnaie incorrecte", "Conduite dangereuse", "A demandé plus d'argent",
    )
    val ORDER_GOOD = listOf(
        "Arrivée en bon état", "Sac bien fermé", "Produits frais", "Tout était là",
    )
    val ORDER_ISSUES = listOf(
        "Sac ouvert", "Produit abîmé ou écrasé", "Produit manquant", "Mauvais produit",
        "Produit périmé", "Produits froids/surgelés décongelés", "Emballage déchiré ou mouillé",
    )
    val STORE_PRAISE = listOf(
        "Bonne qualité", "Bons prix", "Commande bien préparée", "Préparation rapide",
    )
    val STORE_ISSUES = listOf(
        "Préparation lente", "Produits de mauvaise qualité", "Prix différent",
    )
    val PRODUCT_ISSUE_TAGS = listOf(
        "Produit manquant", "Mauvais produit", "Produit abîmé ou écrasé",
    )
    /**
     * toSet keeps first-seen order and would drop duplicates; these three lists share no entry, so
     * the set holds 7 + 7 + 3 = 17 issues.
     */
    val ALL_ISSUES = (DRIVER_ISSUES + ORDER_ISSUES + STORE_ISSUES).toSet()

    /**
     * Holds 24 names, which become FALLBACK_CITY's communes.
     */
    val COMMUNES = listOf(
        "Bandalungwa", "Barumbu", "Bumbu", "Gombe", "Kalamu", "Kasa-Vubu",
        "Kimbanseke", "Kinshasa", "Kintambo", "Kisenso", "Lemba", "Limete",
        "Lingwala", "Makala", "Maluku", "Masina", "Matete", "Mont-Ngafula",
        "Ndjili", "Ngaba", "Ngaliema", "Ngiri-Ngiri", "Nsele", "Selembao",
    )
    /** Kinshasa with the standard delivery fee and minimum order, used when no city is known. */
    val FALLBACK_CITY = City(
        id = DEFAULT_CITY,
        name = "Kinshasa",
        active = true,
        deliveryFee = DELIVERY_FEE,
        minOrder = MIN_ORDER,
        communes = COMMUNES,
    )
    /**
     * Canada and États-Unis both use "1", so the dial code alone does not identify an entry.
     */
    val COUNTRY_CODES = listOf(
        CountryCode("RDC", "243", "🇨🇩"),
        CountryCode("Belgique", "32", "🇧🇪"),
        CountryCode("France", "33", "🇫🇷"),
        CountryCode("Afrique du Sud", "27", "🇿🇦"),
        CountryCode("Canada", "1", "🇨🇦"),
        CountryCode("États-Unis", "1", "🇺🇸"),
        CountryCode("Royaume-Uni", "44", "🇬🇧"),
        CountryCode("Angola", "244", "🇦🇴"),
        CountryCode("Congo-Brazzaville", "242", "🇨🇬"),
        CountryCode("Suisse", "41", "🇨🇭"),
        CountryCode("Allemagne", "49", "🇩🇪"),
    )
    const val MAX_PHOTOS_PER_KIND = 3
    /** Claim resolution solutions. */
    const val SOLUTION_REFUND = "refund"
    const val SOLUTION_VOUCHER = "voucher"
    const val SOLUTION_RETURNED = "returned"
    const val SOLUTION_NONE = "none"

    const val CLAIM_OPEN = "open"
    const val CLAIM_RESOLVED = "resolved"
    /** Claim window: 24 hours. */
    const val CLAIM_WINDOW_MS = 24L * 60 * 60 * 1000
    /** Photo kinds: pickup and proof of delivery. */
    const val PHOTO_PICKUP = "pickup"
    const val PHOTO_DELIVERY = "delivery"

    /**
     * SOLUTIONS lists the four codes in the same order in which solutionLabel matches them.
     */
    val SOLUTIONS = listOf(SOLUTION_REFUND, SOLUTION_VOUCHER, SOLUTION_RETURNED, SOLUTION_NONE)
    /** Display label of a claim solution; empty for an unknown one. */
    fun solutionLabel(s: String) = when (s) {
        SOLUTION_REFUND -> "Remboursement"
        SOLUTION_VOUCHER -> "Bon d'achat"
        SOLUTION_RETURNED -> "Produit relivré"
        SOLUTION_NONE -> "Refusée"
        else -> ""
    }
    /**
     * These entries use "Cash" rather than the text of the CASH constant.
     */
    val REFUND_METHODS = listOf("M-Pesa", "Orange Money", "Airtel Money", "Cash")
    val CASH_BILLS = listOf(10_000, 20_000, 50_000, 100_000)
    /**
     * The last four entries are exactly the ones in CLAIM_DRIVER_ONLY.
     */
    val CLAIM_ISSUES = listOf(
        "Produit manquant", "Mauvais produit", "Produit abîmé ou écrasé", "Produit périmé",
        "Produits de mauvaise qualité", "Prix différent",
        "Sac ouvert", "Emballage déchiré ou mouillé", "Produits froids/surgelés décongelés",
        "Monnaie incorrecte", "A demandé plus d'argent", "Impoli", "En retard",
    )
    /** Claim issues that concern the driver only. */
    val CLAIM_DRIVER_ONLY = setOf("Monnaie incorrecte", "A demandé plus d'argent", "Impoli", "En retard")

    /**
     * Holds five statuses in order; CANCELLED is not among them.
     */
    val STATUSES = listOf(RECEIVED, PREPARING, READY, ON_THE_WAY, DELIVERED)

    /** Fixed urban moto speed used to estimate the delivery ETA. */
    const val MOTO_SPEED_KMH = 18.0
    /** Routed distance ≈ straight-line × this factor. */
    const val ROUTE_DETOUR = 1.35

    val CANCEL_REASONS = listOf(
        "Commande de test", "Client injoignable", "Produit indisponible", "Autre",
    )

    const val SUPERMARKET = "supermarche"
    val AISLES = listOf("Épicerie", "Frais", "Fruits et légumes", "Boissons", "Boulangerie", "Maison")
    /** Pharmacy store type with its own aisles. */
    const val PHARMACY = "pharmacie"
    val PHARMACY_AISLES = listOf(
        "Médicaments", "Douleur et fièvre", "Vitamines", "Hygiène et soins",
        "Bébé et maman", "Matériel médical",
    )
    /** Prescription photo cap. */
    const val MAX_RX_PHOTOS = 3
    /** Prescription rejection reasons. */
    val RX_REJECT_REASONS = listOf(
        "Ordonnance illisible", "Ordonnance expirée", "Ordonnance incomplète",
        "Médicaments indisponibles", "Autre",
    )
    /** Prescription states. */
    const val RX_PENDING = "pending"
    const val RX_QUOTED = "quoted"
    const val RX_REJECTED = "rejected"
    const val RX_ACCEPTED = "accepted"
    const val RX_DECLINED = "declined"
    /** Default pharmacy delivery fee and minimum order. */
    const val DEFAULT_PHARMACY_FEE = 10000
    const val DEFAULT_PHARMACY_MIN = 10000
    /** Loyalty-card modes. */
    const val LOYALTY_OFF = "off"
    const val LOYALTY_BARCODE = "barcode"
    const val LOYALTY_NUMBER = "number"
    /**
     * Pairs each loyalty mode code with its display label.
     */
    val LOYALTY_MODES = listOf(
        LOYALTY_OFF to "Désactivée",
        LOYALTY_BARCODE to "Se scanne à la caisse",
        LOYALTY_NUMBER to "Se donne par numéro",
    )

    /**
     * Keys are lowercase city ids. "kinshasa" must stay present, because cityCenter calls getValue
     * on DEFAULT_CITY, which throws for a missing key.
     */
    val CITY_CENTERS = mapOf(
        "kinshasa" to GeoPoint(-4.3217, 15.3125),
        "lubumbashi" to GeoPoint(-11.6609, 27.4794),
        "goma" to GeoPoint(-1.6792, 29.2228),
        "kisangani" to GeoPoint(0.5153, 25.191),
        "matadi" to GeoPoint(-5.8167, 13.45),
        "bukavu" to GeoPoint(-2.5083, 28.8608),
    )

    /** Center of the given city, Kinshasa's when the city is unknown. */
    fun cityCenter(cityId: String): GeoPoint =
        CITY_CENTERS[cityId] ?: CITY_CENTERS.getValue(DEFAULT_CITY)
}
