/*
 * The stand-in backend's state (see StandInServer.kt): what the seed file gives, the accounts and sessions, and the
 * views that turn the stored records into the app's wire models.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.stubs

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Ad
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdPrices
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdStats
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAccount
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAction
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminLogEntry
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AvailRequest
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.City
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ClaimEvent
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ClaimInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ClaimItem
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ContactInfo
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.CustomerClaim
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Driver
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.DriverLocation
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LegalTexts
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.OrderDriver
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.OrderReview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Promo
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.PromoStats
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.PushSent
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ReviewInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Settlement
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StorePromo
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SupportSettings
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.TagCount
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.User
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
class SeedAccount(
    val role: String, val name: String, val phone: String, val password: String, val storeId: String? = null,
    val cityId: String = SombaConfig.DEFAULT_CITY, val moto: String? = null, val plate: String? = null,
    val email: String = "", val superAdmin: Boolean = false, val cityIds: List<String> = emptyList(),
)

@Serializable
class Seed(
    val cities: List<City>, val communeCenters: Map<String, List<Double>> = emptyMap(), val stores: List<Store>,
    val products: List<Product>, val accounts: List<SeedAccount>, val promos: List<Promo> = emptyList(),
    val ads: List<Ad> = emptyList(), val adPrices: AdPrices = AdPrices(), val legal: LegalTexts,
    val support: SupportSettings, val contact: ContactInfo,
) {
    companion object {
        fun read(file: File): Seed {
            require(file.isFile) { "Seed file not found: ${file.absolutePath} (run from the project dir or set -Dstandin.seed)" }
            return wire.decodeFromString(serializer(), file.readText())
        }
    }
}

/** A signed-up person of any role; the password is kept only as a salted hash. */
class Account(
    val id: Long, var role: String, var name: String, var phone: String, var salt: String = "", var hash: String = "",
    var active: Boolean = true, var storeId: String? = null, var cityId: String = SombaConfig.DEFAULT_CITY,
    var moto: String? = null, var plate: String? = null, var email: String = "", var superAdmin: Boolean = false,
    var cityIds: List<String> = emptyList(), var mustChangePassword: Boolean = false, var termsVersion: Int = 0,
    var termsAcceptedAt: Long? = null, val createdAt: Long = now(), var lastActionAt: Long? = null,
) {
    var vouchers = 0
    val loyalty = linkedMapOf<String, Pair<LoyaltyInput, Long>>()
    var lastSettlement: Settlement? = null
    var location: DriverLocation? = null
}

class Review(val input: ReviewInput, val createdAt: Long, var hidden: Boolean = false)

class Claim(val input: ClaimInput, val createdAt: Long) {
    var status = "open"
    var note = ""
    var reply = ""
    var solution = ""
    var amount = 0
    var method = ""
    var reference = ""
    var items: List<ClaimItem> = emptyList()
    var processingAt: Long? = null
    var resolvedAt: Long? = null
    val history = mutableListOf<ClaimEvent>()
}

class AvailRec(var req: AvailRequest, val userId: Long, val lat: Double?, val lng: Double?)

fun now() = System.currentTimeMillis()

/** Customers see a store's rating from its third review on; before that, « Nouveau ». */
const val RATED_FROM = 3

val zone: ZoneId = ZoneId.of(SombaConfig.TIME_ZONE)

/** Whether "HH:mm"–"HH:mm" holds the time of day of t; equal bounds mean all day. */
fun openAt(open: String?, close: String?, t: Long = now()): Boolean {
    if (open.isNullOrBlank() || close.isNullOrBlank() || open == close) return true
    val o = LocalTime.parse(open); val c = LocalTime.parse(close)
    val time = Instant.ofEpochMilli(t).atZone(zone).toLocalTime()
    return if (o < c) time >= o && time < c else time >= o || time < c
}

fun tagCounts(tags: List<String>): List<TagCount> =
    tags.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.map { TagCount(it.key, it.value) }

class State(seed: Seed, val baseUrl: String) {
    private val random = SecureRandom()
    private var nextId = 100L
    fun newId() = ++nextId

    val cities = linkedMapOf<String, City>().apply { seed.cities.forEach { put(it.id, it) } }
    val communeCenters = seed.communeCenters
    val stores = linkedMapOf<String, Store>().apply { seed.stores.forEach { put(it.id, it) } }
    val products = linkedMapOf<String, Product>().apply { seed.products.forEach { put(it.id, it) } }
    val accounts = linkedMapOf<Long, Account>()
    val sessions = hashMapOf<String, Long>()
    val orders = linkedMapOf<Long, Order>()
    var nextOrderId = 0L
    val reviews = hashMapOf<Long, Review>()
    val claims = hashMapOf<Long, Claim>()
    val promos = linkedMapOf<Long, Promo>().apply { seed.promos.forEach { put(it.id, it) } }
    val ads = linkedMapOf<Long, Ad>().apply { seed.ads.forEach { put(it.id, it) } }
    var adPrices = seed.adPrices
    var legal = seed.legal
    var support = seed.support
    var contact = seed.contact
    val images = hashMapOf<String, ByteArray>()
    val rxPhotos = hashMapOf<String, app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.RxPhoto>()
    val avail = linkedMapOf<Long, AvailRec>()
    val availPartners = hashMapOf<String, Boolean>()
    /** Each registered phone: token → the account signed in on it, and what it sent (its city and commune). */
    val pushTokens = hashMapOf<String, Pair<Long?, app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.PushTokenBody>>()
    val log = mutableListOf<AdminLogEntry>()
    /** What city admins proposed, for the super admin to approve ("kind/id" → item). */
    val approvals = linkedMapOf<String, app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ApprovalItem>()

    init {
        seed.accounts.forEach { a ->
            val acc = Account(newId(), a.role, a.name, a.phone, storeId = a.storeId, cityId = a.cityId, moto = a.moto,
                plate = a.plate, email = a.email, superAdmin = a.superAdmin, cityIds = a.cityIds,
                termsVersion = legal.version, termsAcceptedAt = legal.updatedAt)
            setPassword(acc, a.password)
            accounts[acc.id] = acc
        }
    }

    // ── Accounts and sessions ──────────────────────────────────────────────────────

    fun hashOf(salt: String, password: String): String =
        MessageDigest.getInstance("SHA-256").digest((salt + password).encodeToByteArray()).joinToString("") { "%02x".format(it) }

    fun setPassword(acc: Account, password: String) {
        acc.salt = token(8)
        acc.hash = hashOf(acc.salt, password)
    }

    fun checkPassword(acc: Account, password: String) = acc.hash == hashOf(acc.salt, password)

    fun token(bytes: Int = 24): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun newSession(acc: Account): String = token().also { sessions[it] = acc.id }

    /** Phones match on their last 9 digits, so "0812345678" and "+243812345678" are one number. */
    fun phoneKey(phone: String) = phone.filter { it.isDigit() }.takeLast(9)

    fun accountByPhone(phone: String): Account? = accounts.values.firstOrNull { phoneKey(it.phone) == phoneKey(phone) }

    fun tempPassword(): String = (1..8).map { "abcdefghjkmnpqrstuvwxyz23456789"[random.nextInt(31)] }.joinToString("")

    fun code4(): String = "%04d".format(random.nextInt(10_000))

    fun user(a: Account) = User(a.id, a.phone, a.name, a.role, a.active, a.moto, a.plate, a.storeId,
        a.storeId?.let { stores[it]?.name }, a.mustChangePassword, a.cityId, a.termsVersion, a.termsAcceptedAt)

    fun adminAccount(a: Account) = AdminAccount(a.id, a.name, a.phone, a.active, a.email, a.superAdmin, a.cityIds,
        a.cityIds.mapNotNull { cities[it]?.name }, a.mustChangePassword, a.createdAt, a.lastActionAt)

    val drivers get() = accounts.values.filter { it.role == "livreur" }

    // ── Catalogue views ────────────────────────────────────────────────────────────

    fun isPublic(approval: String) = approval == ""

    /** Where an ad or a promo code stands at t (an end of 0 is none). */
    private fun periodStatus(suspended: Boolean, startsAt: Long, endsAt: Long, t: Long) = when {
        suspended -> "suspended"
        t < startsAt -> "scheduled"
        endsAt in 1 until t -> "ended"
        else -> "running"
    }

    fun adStatus(ad: Ad, t: Long = now()) = periodStatus(ad.suspended, ad.startsAt, ad.endsAt, t)

    fun promoStatus(p: Promo, t: Long = now()) = periodStatus(p.suspended, p.startsAt, p.endsAt, t)

    fun runningAds(city: String?, placement: String) = ads.values.filter {
        it.placement == placement && isPublic(it.approval) && adStatus(it) == "running" && (city == null || it.cityIds.isEmpty() || city in it.cityIds)
    }

    fun storeFee(s: Store) = if (s.kind == SombaConfig.PHARMACY) support.pharmacyFee ?: SombaConfig.DEFAULT_PHARMACY_FEE
        else cities[s.cityId]?.deliveryFee ?: SombaConfig.DELIVERY_FEE

    fun storeMin(s: Store) = if (s.kind == SombaConfig.PHARMACY) support.pharmacyMin ?: SombaConfig.DEFAULT_PHARMACY_MIN
        else cities[s.cityId]?.minOrder ?: SombaConfig.MIN_ORDER

    /** The platform's part of the delivery fee, in %. */
    fun cutPct() = support.deliveryCutPct ?: 20

    fun storeView(s: Store): Store {
        val rated = orders.values.filter { it.storeId == s.id }.mapNotNull { reviews[it.id] }.filter { !it.hidden }
        val promo = promos.values.firstOrNull { it.storeId == s.id && isPublic(it.approval) && promoStatus(it) == "running" }
        return s.copy(
            deliveryFee = storeFee(s), minOrder = storeMin(s), cityName = cities[s.cityId]?.name.orEmpty(),
            productCount = products.values.count { it.storeId == s.id },
            accountCount = accounts.values.count { it.role == "magasin" && it.storeId == s.id },
            rating = rated.takeIf { it.size >= RATED_FROM }?.map { it.input.storeRating }?.average(), ratingCount = rated.size,
            openNow = openAt(s.openTime, s.closeTime),
            adId = runningAds(s.cityId, "featured_store").firstOrNull { it.targetStoreId == s.id || it.advertiserStoreId == s.id }?.id,
            promo = promo?.let { StorePromo(it.code, promoLabel(it), it.endsAt) },
        )
    }

    fun productView(p: Product): Product {
        val ratings = orders.values.filter { it.storeId == p.storeId }.mapNotNull { reviews[it.id] }.filter { !it.hidden }
            .flatMap { r -> r.input.products.filter { it.productId == p.id }.map { it.rating } }
        return p.copy(storeName = stores[p.storeId]?.name, rating = ratings.takeIf { it.isNotEmpty() }?.average(), ratingCount = ratings.size)
    }

    fun cityView(c: City) = c.copy(
        storeCount = stores.values.count { it.cityId == c.id }, driverCount = drivers.count { it.cityId == c.id },
    )

    fun promoLabel(p: Promo) = p.label.ifBlank {
        when (p.kind) {
            "amount" -> "-${app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc(p.value)}"
            "products" -> "-${p.value} % sur une sélection"
            else -> "-${p.value} %"
        }
    }

    /** The orders, not cancelled, that used this promo code. */
    fun promoUses(p: Promo) = orders.values.filter { it.promoCode.equals(p.code, true) && it.storeId == p.storeId && !it.isCancelled }

    fun promoView(p: Promo): Promo {
        val used = promoUses(p)
        return p.copy(
            storeName = stores[p.storeId]?.name.orEmpty(), displayLabel = promoLabel(p), status = promoStatus(p),
            stats = PromoStats(used.size, used.mapNotNull { it.userId }.distinct().size, used.sumOf { it.promoDiscount }, used.sumOf { it.subtotal }),
        )
    }

    fun adView(ad: Ad): Ad {
        val placed = orders.values.filter { it.id in adOrders[ad.id].orEmpty() && !it.isCancelled }
        return ad.copy(
            status = adStatus(ad), advertiserName = ad.advertiserName.ifBlank { ad.advertiserStoreId?.let { stores[it]?.name }.orEmpty() },
            targetName = ad.targetProductId?.let { products[it]?.name } ?: ad.targetStoreId?.let { stores[it]?.name },
            productNames = ad.productIds.mapNotNull { products[it]?.name },
            stats = AdStats(adViews[ad.id] ?: 0, adClicks[ad.id] ?: 0, placed.size, placed.sumOf { it.subtotal }.toDouble()),
        )
    }

    val adViews = hashMapOf<Long, Int>()
    val adClicks = hashMapOf<Long, Int>()
    val adOrders = hashMapOf<Long, MutableSet<Long>>()

    // ── Orders ─────────────────────────────────────────────────────────────────────

    fun order(id: Long): Order = orders[id] ?: fail(404, "Commande introuvable")

    fun orderDriver(a: Account): OrderDriver {
        val rated = orders.values.filter { it.driver?.id == a.id }.mapNotNull { reviews[it.id] }.filter { !it.hidden && it.input.driverRating != null }
        return OrderDriver(a.id, a.name, a.phone, a.moto, a.plate, rated.takeIf { it.isNotEmpty() }?.map { it.input.driverRating!! }?.average(),
            rated.size, tagCounts(rated.flatMap { it.input.driverTags }.filter { it in SombaConfig.DRIVER_PRAISE }))
    }

    /** Records a status push to the customer's devices. */
    fun push(o: Order, kind: String): Order =
        o.copy(notifications = o.notifications + PushSent(kind, pushTokens.values.count { it.first != null && it.first == o.userId }, now()))

    fun save(o: Order): Order {
        val stamped = o.copy(updatedAt = now())
        orders[o.id] = stamped
        return stamped
    }

    fun cancel(o: Order, reason: String, by: String?): Order {
        if (o.isFinished) fail(400, "Cette commande est déjà ${o.status.lowercase()}")
        var c = o.copy(status = SombaConfig.CANCELLED, cancelReason = reason, cancelledAt = now())
        if (by != null) c = c.copy(adminActions = c.adminActions + AdminAction("cancel", by, now()))
        // Vouchers spent on a cancelled order go back to the customer.
        if (c.voucherDiscount > 0) c.userId?.let { accounts[it] }?.let { it.vouchers += c.voucherDiscount }
        return save(push(c, "cancelled"))
    }

    /** The order as its customer, a store or a driver sees it: the delivery code only for the customer and admins. */
    fun orderView(o: Order, forCustomer: Boolean): Order {
        val rev = reviews[o.id]
        val claim = claims[o.id]
        val claimUntil = o.deliveredAt?.plus(SombaConfig.CLAIM_WINDOW_MS)
        val store = stores[o.storeId]
        return o.copy(
            deliveryCode = if (forCustomer) o.deliveryCode else null,
            review = rev?.let {
                val i = it.input
                OrderReview(i.storeRating, i.storeComment, i.driverRating, i.driverComment, i.driverTags, i.storeTags, i.orderTags,
                    i.photoUrl, claim?.status.orEmpty(), true, it.hidden, it.createdAt, i.products)
            },
            claim = claim?.let { CustomerClaim(it.status, it.amount, it.reply, it.method, it.input.issues, it.input.items, it.input.photos,
                it.input.comment, it.createdAt, it.processingAt, it.resolvedAt) },
            claimUntil = claimUntil,
            canClaim = o.status == SombaConfig.DELIVERED && claim == null && claimUntil != null && claimUntil > now(),
            driver = o.driver?.let { d -> accounts[d.id]?.let { orderDriver(it) } ?: d },
            driverLocation = if (o.status == SombaConfig.ON_THE_WAY) o.driver?.let { accounts[it.id]?.location } else null,
            storeLogoUrl = store?.logoUrl, storeLogoColor = store?.logoColor.orEmpty(), storeLogoTextColor = store?.logoTextColor.orEmpty(),
        )
    }

    // ── Admin log ──────────────────────────────────────────────────────────────────

    fun logAction(admin: Account, cityId: String?, detail: String) {
        admin.lastActionAt = now()
        log += AdminLogEntry(newId(), admin.id, admin.name, cityId, cityId?.let { cities[it]?.name }.orEmpty(), detail, now())
    }
}
