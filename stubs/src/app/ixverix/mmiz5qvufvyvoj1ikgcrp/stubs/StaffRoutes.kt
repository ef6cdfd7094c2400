/*
 * The stand-in backend (see StandInServer.kt): the calls of store staff and drivers (an admin may make them for a
 * store or a driver through X-Act-As-Store / X-Act-As-Driver). The order flow "Reçue" → "En préparation" → "Prête"
 * → a driver accepts → the store hands over against the ST- number ("Motard en route") → "Livrée" with the
 * customer's 4-digit code (blocked after 3 wrong codes); prescription quotes, photos, earnings, live positions.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.stubs

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.DayEarnings
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.DriverBalance
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.DriverEarnings
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.DriverLocation
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.EarningsTotals
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LocationAck
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.OrderPhoto
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Quote
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.QuoteLine
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.RxPhoto
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StaffReview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StaffReviews
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreAvail
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreAvailAnswer
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreOverview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreSales
import java.time.DayOfWeek
import java.time.Instant
import java.time.temporal.TemporalAdjusters
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

const val COMMISSION_RATE = 0.1
const val NEAR_M = 500

fun State.reviewTip(o: Order) = reviews[o.id]?.input?.tip ?: 0

fun State.totals(list: List<Order>) = EarningsTotals(
    deliveries = list.size, deliveryFees = list.sumOf { it.deliveryFee }, platformShare = list.sumOf { it.platformShare ?: 0 },
    driverShare = list.sumOf { it.driverShare ?: 0 }, tips = list.sumOf { it.tip },
    earnings = list.sumOf { (it.driverShare ?: 0) + it.tip }, cashCollected = list.filter { it.isCash }.sumOf { it.total },
)

fun State.deliveredBy(d: Account, since: Long? = null) = orders.values.filter {
    it.driver?.id == d.id && it.status == SombaConfig.DELIVERED && (since == null || (it.deliveredAt ?: 0) >= since)
}

/** What a driver holds since the last settlement: cash collected less what the driver earned is owed to the service. */
fun State.balance(d: Account): DriverBalance {
    val t = totals(deliveredBy(d, d.lastSettlement?.at))
    return DriverBalance(d.lastSettlement?.at, t.deliveries, t.cashCollected, t.earnings, t.cashCollected - t.earnings, d.lastSettlement)
}

fun startOfDay(t: Long = now()) = Instant.ofEpochMilli(t).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()

fun State.staffReviews(list: List<Order>, driver: Boolean): StaffReviews {
    val rated = list.mapNotNull { o -> reviews[o.id]?.let { o to it } }.filter { (_, r) -> !r.hidden && (!driver || r.input.driverRating != null) }
        .sortedByDescending { it.second.createdAt }
    val tags = rated.flatMap { (_, r) -> if (driver) r.input.driverTags else r.input.storeTags + r.input.orderTags }
    val tipped = rated.filter { driver && reviewTip(it.first) > 0 }
    return StaffReviews(
        rating = rated.takeIf { it.isNotEmpty() }?.map { (_, r) -> if (driver) r.input.driverRating!! else r.input.storeRating }?.average(),
        ratingCount = rated.size, tipsTotal = tipped.sumOf { reviewTip(it.first) }, tipsCount = tipped.size,
        reviews = rated.map { (o, r) ->
            val i = r.input
            StaffReview(o.id, o.customerName.substringBefore(' '), if (driver) i.driverRating!! else i.storeRating,
                if (driver) i.driverComment else i.storeComment, if (driver) reviewTip(o) else 0,
                i.products.map { p -> app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ReviewedProduct(p.productId, o.items.firstOrNull { it.productId == p.productId }?.name.orEmpty(),
                    o.items.firstOrNull { it.productId == p.productId }?.emoji.orEmpty(), p.rating) },
                if (driver) i.driverTags else i.storeTags + i.orderTags, r.createdAt)
        },
        praise = tagCounts(tags.filter { it !in SombaConfig.ALL_ISSUES }), issues = tagCounts(tags.filter { it in SombaConfig.ALL_ISSUES }),
    )
}

fun State.storeAvail(store: Store): List<StoreAvail> = avail.values.mapNotNull { rec ->
    val req = availView(rec)
    val reply = req.replies.firstOrNull { it.storeId == store.id } ?: return@mapNotNull null
    val chosen = req.orderId?.let { orders[it] }?.items?.any { it.productId == "avail-${reply.id}" } == true
    StoreAvail(reply.id, req.id, req.label, req.name, req.dosage, req.quantity, req.photoUrl, reply.distanceLabel, req.createdAt,
        req.expiresAt, reply.status, reply.price, reply.equivalentName, reply.rxRequired, reply.refused,
        when { chosen -> "chosen"; req.status == "open" -> "open"; else -> "closed" }, if (chosen) req.orderId else null)
}.sortedByDescending { it.createdAt }

fun Call.storeOrder(store: Store): Order = state.order(id()).also { if (it.storeId != store.id) fail(404, "Commande introuvable") }

fun Call.driverOrder(d: Account): Order = state.order(id()).also { if (it.driver?.id != d.id) fail(404, "Commande introuvable") }

fun StandInServer.staffRoutes() {
    // ── Store ──
    route("GET", "/store/overview") {
        val store = actingStore()
        val list = state.orders.values.filter { it.storeId == store.id }.sortedByDescending { it.createdAt }
        val delivered = list.filter { it.status == SombaConfig.DELIVERED }
        val sales = delivered.sumOf { it.subtotal }.toDouble()
        out(StoreOverview(state.storeView(store), list.map { state.orderView(it, false) },
            StoreSales(delivered.size, sales, sales * COMMISSION_RATE, sales * (1 - COMMISSION_RATE), COMMISSION_RATE)))
    }
    route("PATCH", "/store/orders/{id}") {
        val o = storeOrder(actingStore())
        val next = text("status")
        when {
            o.status == SombaConfig.RECEIVED && next == SombaConfig.PREPARING ->
                if (o.rxBlocked) fail(400, "L'ordonnance attend encore son devis ou la réponse du client.")
            o.status == SombaConfig.PREPARING && next == SombaConfig.READY -> Unit
            else -> fail(400, "La commande est « ${o.status} » : elle ne peut pas passer à « $next ».")
        }
        out(state.orderView(state.save(o.copy(status = next)), false))
    }
    route("POST", "/store/orders/{id}/loyalty") {
        val o = storeOrder(actingStore())
        val card = o.loyalty ?: fail(400, "Le client n'a pas donné de carte de fidélité.")
        out(state.orderView(state.save(o.copy(loyalty = card.copy(creditedAt = if (bool("credited") == true) now() else null))), false))
    }
    route("POST", "/store/orders/{id}/pickup") {
        val o = storeOrder(actingStore())
        val driver = o.driver ?: fail(400, "Aucun livreur n'a encore accepté cette commande.")
        if (o.status != SombaConfig.READY) fail(400, "La commande doit être prête avant la remise au livreur.")
        val digits = text("number").filter { it.isDigit() }
        if (digits.isEmpty() || digits.toLong() != o.id) fail(400, "Ce numéro ne correspond pas à cette commande. Demandez au livreur son numéro ST-.")
        val noPhoto = o.pickupPhotos.isEmpty()
        if (noPhoto && o.photoRequired && bool("noPhoto") != true) fail(400, "${driver.name} doit d'abord photographier le sac fermé.")
        val done = o.copy(status = SombaConfig.ON_THE_WAY, pickedUpAt = now(), handoverNoPhoto = noPhoto && bool("noPhoto") == true)
        out(state.orderView(state.save(state.push(done, "on_the_way")), false))
    }
    route("GET", "/store/products") {
        val store = actingStore()
        out(state.products.values.filter { it.storeId == store.id }.map { state.productView(it) })
    }
    route("PATCH", "/store/products/{id}") {
        val store = actingStore()
        var p = state.products[path["id"]]?.takeIf { it.storeId == store.id } ?: fail(404, "Produit introuvable")
        int("price")?.let { if (it <= 0) fail(400, "Le prix doit être positif."); p = p.copy(price = it) }
        bool("inStock")?.let { p = p.copy(inStock = it) }
        state.products[p.id] = p
        out(state.productView(p))
    }
    route("POST", "/store/orders/{id}/quote") {
        val o = storeOrder(actingStore())
        val rx = o.prescription ?: fail(400, "Cette commande n'a pas d'ordonnance.")
        if (o.status != SombaConfig.RECEIVED || rx.status !in listOf(SombaConfig.RX_PENDING, SombaConfig.RX_QUOTED)) fail(400, "Le devis ne peut plus être changé.")
        val lines = obj["lines"]?.jsonArray?.map { wire.decodeFromJsonElement(QuoteLine.serializer(), it.jsonObject) }.orEmpty()
        if (lines.isEmpty()) fail(400, "Ajoutez au moins un médicament au devis.")
        if (lines.any { it.unitPrice <= 0 || it.quantity <= 0 || it.name.isBlank() }) fail(400, "Chaque ligne demande un nom, un prix et une quantité.")
        val unavailable = obj["unavailable"]?.jsonArray?.map { it.toString().trim('"') }.orEmpty()
        val quote = Quote(lines, unavailable, str("note").orEmpty().trim(), lines.sumOf { it.unitPrice * it.quantity })
        val quoted = rx.copy(status = SombaConfig.RX_QUOTED, quote = quote, needOriginal = bool("needOriginal") == true, quotedAt = now())
        out(state.orderView(state.save(state.push(o.copy(prescription = quoted), "quote")), false))
    }
    route("POST", "/store/orders/{id}/reject") {
        val o = storeOrder(actingStore())
        val rx = o.prescription ?: fail(400, "Cette commande n'a pas d'ordonnance.")
        val reason = text("reason")
        val why = listOfNotNull(reason, str("note")).joinToString(" : ")
        val rejected = state.push(o.copy(prescription = rx.copy(status = SombaConfig.RX_REJECTED, rejectReason = why)), "rx_rejected")
        out(state.orderView(state.cancel(rejected, reason, null), false))
    }
    route("GET", "/store/reviews") {
        val store = actingStore()
        out(state.staffReviews(state.orders.values.filter { it.storeId == store.id }, false))
    }
    route("GET", "/store/ads") {
        val store = actingStore()
        out(state.ads.values.filter { it.advertiserStoreId == store.id || it.targetStoreId == store.id }.map { state.adView(it) })
    }
    route("GET", "/store/avail") { out(state.storeAvail(actingStore())) }
    route("POST", "/store/avail/{id}") {
        val store = actingStore()
        val rid = id()
        val rec = state.avail.values.firstOrNull { r -> r.req.replies.any { it.id == rid && it.storeId == store.id } } ?: fail(404, "Demande introuvable")
        if (state.availView(rec).status != "open") fail(400, "Le client a clos cette recherche.")
        val a = body<StoreAvailAnswer>()
        if (a.status !in listOf("available", "equivalent", "unavailable")) fail(400, "Réponse invalide")
        if (a.status != "unavailable" && (a.price ?: 0) <= 0) fail(400, "Indiquez le prix.")
        if (a.status == "equivalent" && a.equivalentName.isNullOrBlank()) fail(400, "Indiquez le nom de l'équivalent.")
        rec.req = rec.req.copy(replies = rec.req.replies.map {
            if (it.id != rid) it else it.copy(status = a.status, price = a.price.takeIf { a.status != "unavailable" },
                equivalentName = a.equivalentName.orEmpty().trim(), rxRequired = a.rxRequired, answeredAt = now())
        })
        out(state.storeAvail(store).first { it.replyId == rid })
    }

    // ── Driver ──
    route("GET", "/driver/orders") {
        val d = actingDriver()
        out(state.orders.values.filter { it.driver?.id == d.id }.sortedByDescending { it.createdAt }.map { state.orderView(it, false) })
    }
    route("GET", "/driver/available") {
        val d = actingDriver()
        out(state.orders.values.filter { it.status == SombaConfig.READY && it.driver == null && it.cityId == d.cityId }
            .sortedBy { it.createdAt }.map { state.orderView(it, false) })
    }
    route("POST", "/driver/orders/{id}/accept") {
        val d = actingDriver()
        val o = state.order(id())
        if (o.driver != null) fail(409, "Un autre livreur a déjà pris cette livraison.")
        if (o.status != SombaConfig.READY || o.cityId != d.cityId) fail(400, "Cette livraison n'est plus disponible.")
        out(state.orderView(state.save(o.copy(driver = state.orderDriver(d))), false))
    }
    route("PATCH", "/driver/orders/{id}") {
        val d = actingDriver()
        val o = driverOrder(d)
        when (text("status")) {
            SombaConfig.ON_THE_WAY -> {
                if (o.status != SombaConfig.READY) fail(400, "La commande n'est pas prête.")
                out(state.orderView(state.save(state.push(o.copy(status = SombaConfig.ON_THE_WAY, pickedUpAt = now()), "on_the_way")), false))
            }
            SombaConfig.DELIVERED -> {
                if (o.status != SombaConfig.ON_THE_WAY) fail(400, "Le magasin ne vous a pas encore remis la commande.")
                if (o.codeBlocked) fail(423, "Trop de codes faux : appelez le support pour débloquer la livraison.")
                if (o.photoRequired && o.deliveryPhotos.isEmpty()) fail(400, "Prenez d'abord la photo de la livraison.")
                if (text("code").trim() != o.deliveryCode) {
                    val attempts = o.codeAttempts + 1
                    val blocked = attempts >= SombaConfig.MAX_CODE_ATTEMPTS
                    state.save(o.copy(codeAttempts = attempts, codeBlocked = blocked))
                    if (blocked) fail(423, "Code incorrect. Livraison bloquée : appelez le support.")
                    val left = SombaConfig.MAX_CODE_ATTEMPTS - attempts
                    fail(400, "Code incorrect. Il reste $left essai${if (left > 1) "s" else ""}.")
                }
                out(state.orderView(state.save(state.push(o.copy(status = SombaConfig.DELIVERED, deliveredAt = now()), "delivered")), false))
            }
            else -> fail(400, "Statut invalide")
        }
    }
    route("POST", "/driver/orders/{id}/photos") {
        val o = driverOrder(actingDriver())
        val kind = query["kind"]?.takeIf { it == SombaConfig.PHOTO_PICKUP || it == SombaConfig.PHOTO_DELIVERY } ?: fail(400, "Type de photo invalide")
        if (o.photos.count { it.kind == kind } >= SombaConfig.MAX_PHOTOS_PER_KIND) fail(400, "${SombaConfig.MAX_PHOTOS_PER_KIND} photos au plus.")
        val photo = OrderPhoto(state.newId(), kind, state.keepImage(bytes), now())
        out(state.orderView(state.save(o.copy(photos = o.photos + photo)), false))
    }
    route("POST", "/driver/orders/{id}/rx-original") {
        val o = driverOrder(actingDriver())
        val rx = o.prescription ?: fail(400, "Cette commande n'a pas d'ordonnance.")
        val photo = RxPhoto("rx-${state.newId()}", state.keepImage(bytes), now())
        val updated = rx.copy(originalPhotos = rx.originalPhotos + photo, originalCount = rx.originalPhotos.size + 1)
        out(state.orderView(state.save(o.copy(prescription = updated)), false))
    }
    route("DELETE", "/driver/orders/{id}/photos/{photoId}") {
        val o = driverOrder(actingDriver())
        val pid = id("photoId")
        if (o.photos.none { it.id == pid }) fail(404, "Photo introuvable")
        out(state.orderView(state.save(o.copy(photos = o.photos.filter { it.id != pid })), false))
    }
    route("GET", "/driver/reviews") {
        val d = actingDriver()
        out(state.staffReviews(state.orders.values.filter { it.driver?.id == d.id }, true))
    }
    route("GET", "/driver/earnings") {
        val d = actingDriver()
        val today = startOfDay()
        val weekStart = Instant.ofEpochMilli(today).atZone(zone).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toInstant().toEpochMilli()
        val days = (6 downTo 0).map { back ->
            val day = Instant.ofEpochMilli(today).atZone(zone).minusDays(back.toLong()).toInstant().toEpochMilli()
            val t = state.totals(state.deliveredBy(d, day).filter { (it.deliveredAt ?: 0) < day + 86_400_000 })
            DayEarnings(day, t.deliveries, t.driverShare, t.tips, t.earnings, t.cashCollected)
        }
        out(DriverEarnings(state.cutPct(), state.totals(state.deliveredBy(d, today)),
            state.totals(state.deliveredBy(d, weekStart)), weekStart, days, state.balance(d)))
    }
    route("POST", "/driver/location") {
        val d = actingDriver()
        val lat = obj["lat"]?.toString()?.toDoubleOrNull() ?: fail(400, "Position invalide")
        val lng = obj["lng"]?.toString()?.toDoubleOrNull() ?: fail(400, "Position invalide")
        d.location = DriverLocation(lat, lng, now())
        val onTheWay = state.orders.values.filter { it.driver?.id == d.id && it.status == SombaConfig.ON_THE_WAY }
        // The customer is told once when the driver comes near the delivery point.
        onTheWay.filter { o -> o.notifications.none { it.kind == "near" } && (distanceM(lat, lng, o.deliveryLat, o.deliveryLng) ?: Int.MAX_VALUE) <= NEAR_M }
            .forEach { state.save(state.push(it, "near")) }
        out(LocationAck(onTheWay.size))
    }
}
