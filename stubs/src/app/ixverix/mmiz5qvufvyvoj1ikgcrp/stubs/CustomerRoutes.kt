/*
 * The stand-in backend (see StandInServer.kt): a customer's calls. Placing an order (totals, city fees, promo codes,
 * vouchers, cash, loyalty cards, prescriptions), its cancel, quote answer, review and claim; loyalty cards, vouchers,
 * prescription photos and medicine availability requests.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.stubs

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AvailReply
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AvailRequest
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ClaimEvent
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ClaimInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.NewAvailRequest
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.NewOrder
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.NewOrderItem
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.OrderItem
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.OrderLoyalty
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Prescription
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Promo
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.PromoCheck
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.PromoCheckBody
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ReviewInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.RxPhoto
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.hourLabel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.orderNumberOf
import kotlin.math.roundToInt
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

const val AVAIL_TTL_MS = 30 * 60 * 1000L

/** The discount a promo code gives on these lines, or a refusal saying why it doesn't apply. */
fun State.promoDiscount(code: String, storeId: String, lines: List<OrderItem>, userId: Long?): Pair<Promo, Int> {
    val p = promos.values.firstOrNull { it.code.equals(code.trim(), true) && it.storeId == storeId && isPublic(it.approval) }
        ?: fail(404, "Code promo inconnu pour ce magasin.")
    when (promoStatus(p)) {
        "suspended" -> fail(400, "Ce code promo n'est plus disponible.")
        "scheduled" -> fail(400, "Ce code promo n'est pas encore actif.")
        "ended" -> fail(400, "Ce code promo a expiré.")
    }
    val subtotal = lines.sumOf { it.unitPrice * it.quantity }
    if (subtotal < p.minOrder) fail(400, "Ce code demande ${fc(p.minOrder)} d'achats minimum.")
    val used = promoUses(p)
    if (p.maxUses > 0 && used.size >= p.maxUses) fail(400, "Ce code promo a atteint sa limite d'utilisations.")
    if (userId != null && used.count { it.userId == userId } >= p.perUser) fail(400, "Vous avez déjà utilisé ce code promo.")
    val base = if (p.kind == "amount" || p.productIds.isEmpty()) subtotal
        else lines.filter { it.productId in p.productIds }.sumOf { it.unitPrice * it.quantity }
    if (base == 0) fail(400, "Ce code ne s'applique à aucun produit de votre panier.")
    val discount = if (p.kind == "amount") minOf(p.value, subtotal) else (base * p.value / 100.0).roundToInt()
    return p to discount
}

/** The order lines, priced from the store's catalogue (or from a pharmacy's availability reply). */
fun State.linesOf(store: Store, items: List<NewOrderItem>, availReply: AvailReply?): List<OrderItem> = items.map { i ->
    if (i.quantity !in 1..99) fail(400, "Quantité invalide.")
    if (availReply != null && i.productId == "avail-${availReply.id}") {
        val rec = avail.values.first { r -> r.req.replies.any { it.id == availReply.id } }
        val name = if (availReply.status == "equivalent") availReply.equivalentName else rec.req.label
        OrderItem(i.productId, name, "💊", availReply.price ?: fail(400, "Ce médicament n'a pas de prix."), i.quantity)
    } else {
        val p = products[i.productId]?.takeIf { it.storeId == store.id } ?: fail(400, "Un produit du panier n'existe plus.")
        if (!p.inStock) fail(400, "« ${p.fullName} » n'est plus en stock.")
        OrderItem(p.id, p.fullName, p.emoji, p.price, i.quantity)
    }
}

fun State.totalOf(o: Order) = maxOf(0, o.subtotal + o.deliveryFee + o.tip - o.promoDiscount - o.voucherDiscount)

fun State.availView(rec: AvailRec): AvailRequest {
    val r = rec.req
    return if (r.status == "open" && now() > r.expiresAt) r.copy(status = "expired").also { rec.req = it } else r
}

fun State.loyaltyCards(acc: Account) = stores.values.filter { it.active && it.loyaltyMode != SombaConfig.LOYALTY_OFF }.map { s ->
    val saved = acc.loyalty[s.id]
    LoyaltyCard(s.id, s.name, s.kind, s.cityId, s.loyaltyMode, s.logoUrl, s.logoColor, s.logoTextColor,
        saved?.first?.code, saved?.first?.format.orEmpty(), saved?.second)
}

fun distanceM(aLat: Double?, aLng: Double?, bLat: Double?, bLng: Double?): Int? {
    if (aLat == null || aLng == null || bLat == null || bLng == null) return null
    val r = 6_371_000.0
    val dLat = Math.toRadians(bLat - aLat); val dLng = Math.toRadians(bLng - aLng)
    val h = Math.sin(dLat / 2).let { it * it } + Math.cos(Math.toRadians(aLat)) * Math.cos(Math.toRadians(bLat)) * Math.sin(dLng / 2).let { it * it }
    return (2 * r * Math.asin(Math.sqrt(h))).roundToInt()
}

fun distanceLabel(m: Int?) = when {
    m == null -> ""
    m < 1000 -> "$m m"
    else -> "%.1f km".format(java.util.Locale.FRANCE, m / 1000.0)
}

fun Call.myOrder(acc: Account): Order = state.order(id()).also { if (it.userId != acc.id) fail(404, "Commande introuvable") }

fun StandInServer.customerRoutes() {
    route("GET", "/orders") {
        val acc = account()
        out(state.orders.values.filter { it.userId == acc.id }.sortedByDescending { it.createdAt }.map { state.orderView(it, true) })
    }
    route("POST", "/promo/check") {
        val acc = optionalAccount()
        val b = body<PromoCheckBody>()
        val store = state.stores[b.storeId] ?: fail(404, "Magasin introuvable")
        val reply = state.avail.values.flatMap { it.req.replies }.firstOrNull { r -> b.items.any { it.productId == "avail-${r.id}" } }
        val (promo, discount) = state.promoDiscount(b.code, store.id, state.linesOf(store, b.items, reply), acc?.id)
        out(PromoCheck(promo.code, discount, state.promoLabel(promo)))
    }
    route("POST", "/orders") {
        val acc = account()
        val n = body<NewOrder>()
        val s = state
        val store = s.stores[n.storeId]?.takeIf { it.active } ?: fail(404, "Ce magasin n'est plus disponible.")
        val city = s.cities[store.cityId] ?: fail(400, "Ville inconnue")
        val sup = s.support
        if (n.scheduledFor == null && !openAt(sup.orderOpen, sup.orderClose))
            fail(400, "Les commandes sont fermées pour le moment. Elles rouvrent à ${hourLabel(sup.orderOpen)} : programmez votre commande.")
        if (n.scheduledFor == null && !openAt(store.openTime, store.closeTime)) fail(400, "${store.name} est fermé pour le moment.")
        if (n.customerName.isBlank() || s.phoneKey(n.phone).length < 9) fail(400, "Indiquez le nom et le téléphone du destinataire.")
        if (n.address.isBlank()) fail(400, "Indiquez l'adresse de livraison.")
        if (n.commune !in city.communes) fail(400, "Nous ne livrons pas encore à ${n.commune} (${city.name}).")
        if (n.paymentMethod !in SombaConfig.PAYMENT_METHODS) fail(400, "Choisissez un moyen de paiement.")
        val availRec = n.availReplyId?.let { rid -> s.avail.values.firstOrNull { r -> r.req.replies.any { it.id == rid } } }
        if (n.availReplyId != null && (availRec == null || s.availView(availRec).status != "open")) fail(400, "Cette recherche de médicament n'est plus ouverte.")
        val reply = availRec?.req?.replies?.first { it.id == n.availReplyId }
        if (reply != null && (reply.storeId != store.id || !reply.canOrder)) fail(400, "Cette pharmacie n'a pas ce médicament.")
        val items = s.linesOf(store, n.items, reply)
        val rx = n.prescription?.let { p ->
            if (store.kind != SombaConfig.PHARMACY) fail(400, "Seule une pharmacie reçoit les ordonnances.")
            if (!p.consent) fail(400, "Acceptez l'envoi de l'ordonnance à la pharmacie.")
            val photos = p.photoIds.map { s.rxPhotos[it] ?: fail(400, "Photo d'ordonnance introuvable, renvoyez-la.") }
            if (photos.isEmpty()) fail(400, "Ajoutez la photo de l'ordonnance.")
            // An order from an availability reply needs no quote: its price is known.
            Prescription(if (reply != null) SombaConfig.RX_ACCEPTED else SombaConfig.RX_PENDING, comment = p.comment, photos = photos)
        }
        if (items.isEmpty() && rx == null) fail(400, "Votre panier est vide.")
        val subtotal = items.sumOf { it.unitPrice * it.quantity }
        val min = s.storeMin(store)
        // An order from an availability reply has no minimum, as the app's cart for it (minOrder 0).
        if (rx?.status != SombaConfig.RX_PENDING && reply == null && subtotal < min) fail(400, "Le minimum de commande est de ${fc(min)}.")
        val (promo, promoDiscount) = n.promoCode?.takeIf { it.isNotBlank() }?.let { s.promoDiscount(it, store.id, items, acc.id) } ?: (null to 0)
        val voucher = minOf(acc.vouchers, subtotal - promoDiscount)
        val fee = s.storeFee(store)
        val tip = n.tip.coerceIn(0, SombaConfig.MAX_TIP)
        val cutPct = s.cutPct()
        val id = ++s.nextOrderId
        var o = Order(
            id = id, storeId = store.id, storeName = store.name, storeAddress = store.address, storeCommune = store.commune.orEmpty(),
            customerName = n.customerName.trim(), phone = n.phone.trim(), commune = n.commune, address = n.address.trim(),
            landmark = n.landmark.trim(), paymentMethod = n.paymentMethod, subtotal = subtotal, deliveryFee = fee, tip = tip,
            total = 0, status = SombaConfig.RECEIVED, createdAt = now(), updatedAt = now(), userId = acc.id, items = items,
            number = orderNumberOf(id), deliveryCode = s.code4(), photoRequired = sup.photoRequired ?: false,
            cityId = city.id, cityName = city.name, forOther = n.forOther,
            payerName = if (n.forOther) acc.name else "", payerPhone = if (n.forOther) acc.phone else "",
            recipientPays = n.forOther && n.recipientPays, deliveryLat = n.deliveryLat, deliveryLng = n.deliveryLng,
            storeLat = store.lat, storeLng = store.lng, scheduledFor = n.scheduledFor, kind = store.kind, prescription = rx,
            voucherDiscount = voucher, promoCode = promo?.code.orEmpty(), promoDiscount = promoDiscount,
            platformPct = cutPct, platformShare = fee * cutPct / 100, driverShare = fee - fee * cutPct / 100,
            loyalty = if (n.useLoyalty == false || store.loyaltyMode == SombaConfig.LOYALTY_OFF) null
                else acc.loyalty[store.id]?.first?.let { OrderLoyalty(it.code, it.format, store.loyaltyMode) },
        )
        o = o.copy(total = s.totalOf(o))
        if (o.isCash) {
            if (!sup.cashEnabled) fail(400, "Le paiement cash à la livraison n'est pas disponible pour le moment.")
            if (o.total > sup.cashMax) fail(400, "Au-delà de ${fc(sup.cashMax)}, payez par mobile money ou par carte.")
            // A bill of 0 is exact change: no amount given.
            val given = n.cashGiven ?: n.cashBill?.takeIf { it > 0 }
            if (given != null && given < o.total) fail(400, "Le montant remis au livreur doit couvrir le total (${fc(o.total)}).")
            o = o.copy(cashBill = n.cashBill, cashGiven = given, changeDue = given?.minus(o.total))
        }
        acc.vouchers -= voucher
        n.adId?.let { ad -> if (s.ads.containsKey(ad)) s.adOrders.getOrPut(ad) { mutableSetOf() } += id }
        availRec?.let { it.req = it.req.copy(status = "ordered", orderId = id) }
        s.orders[id] = o
        out(s.orderView(o, true))
    }
    route("POST", "/orders/{id}/cancel") {
        val o = myOrder(account())
        if (o.status != SombaConfig.RECEIVED) fail(400, "La commande est déjà en préparation : elle ne peut plus être annulée ici. Contactez le support.")
        out(state.orderView(state.cancel(o, "Annulée par le client", null), true))
    }
    route("POST", "/orders/{id}/quote") {
        val o = myOrder(account())
        val rx = o.prescription ?: fail(400, "Cette commande n'a pas d'ordonnance.")
        val quote = rx.quote
        if (!o.quoteReady || quote == null) fail(400, "Aucun devis n'attend votre réponse.")
        val accept = bool("accept") ?: fail(400, "Réponse manquante")
        val answered = rx.copy(status = if (accept) SombaConfig.RX_ACCEPTED else SombaConfig.RX_DECLINED, answeredAt = now())
        val saved = if (accept) {
            val lines = quote.lines.mapIndexed { i, l -> OrderItem(l.productId ?: "rx-${o.id}-$i", l.name, "💊", l.unitPrice, l.quantity) }
            val items = o.items + lines
            val withQuote = o.copy(prescription = answered, items = items, subtotal = items.sumOf { it.unitPrice * it.quantity })
            val total = state.totalOf(withQuote)
            // The cash is worked out again as at checkout: a bill as many times as the total needs, a typed amount if it still covers it.
            val bill = o.cashBill?.takeIf { it > 0 }
            val given = if (bill != null) (total + bill - 1) / bill * bill else o.cashGiven?.takeIf { it >= total }
            state.save(withQuote.copy(total = total, cashGiven = given, changeDue = given?.minus(total)))
        } else state.cancel(o.copy(prescription = answered), "Devis refusé par le client", null)
        out(state.orderView(saved, true))
    }
    route("POST", "/orders/{id}/review") {
        val o = myOrder(account())
        val r = body<ReviewInput>()
        if (o.status != SombaConfig.DELIVERED) fail(400, "Vous pourrez noter la commande une fois livrée.")
        if (state.reviews.containsKey(o.id)) fail(409, "Vous avez déjà noté cette commande.")
        if (r.storeRating !in 1..5 || (r.driverRating != null && r.driverRating !in 1..5)) fail(400, "Donnez une note de 1 à 5 étoiles.")
        if (r.tip != null && r.tip !in 0..SombaConfig.MAX_TIP) fail(400, "Pourboire invalide.")
        state.reviews[o.id] = Review(r, now())
        // The review's tip, when it has one, becomes the order's tip.
        val tipped = r.tip?.let { o.copy(tip = it) }?.let { state.save(it.copy(total = state.totalOf(it))) } ?: o
        out(state.orderView(tipped, true))
    }
    route("POST", "/orders/{id}/claim") {
        val o = myOrder(account())
        val c = body<ClaimInput>()
        if (!state.orderView(o, true).claimOpen()) fail(400, "Le délai de réclamation de cette commande est passé.")
        if (c.issues.isEmpty() && c.comment.isBlank()) fail(400, "Dites-nous ce qui n'allait pas.")
        if (c.items.any { i -> o.items.none { it.productId == i.productId && i.qty in 1..it.quantity } }) fail(400, "Produit réclamé invalide.")
        state.claims[o.id] = Claim(c, now()).apply { history += ClaimEvent("open", createdAt = now(), note = c.comment) }
        out(state.orderView(o, true))
    }
    route("GET", "/me/vouchers") { buildJsonObject { put("balance", account().vouchers) } }
    route("GET", "/me/loyalty") { out(state.loyaltyCards(account())) }
    route("PUT", "/me/loyalty/{storeId}") {
        val acc = account()
        val store = state.stores[path["storeId"]]?.takeIf { it.loyaltyMode != SombaConfig.LOYALTY_OFF } ?: fail(404, "Ce magasin n'a pas de carte de fidélité.")
        val input = body<LoyaltyInput>()
        if (input.code.isBlank()) fail(400, "Indiquez le numéro de la carte.")
        acc.loyalty[store.id] = input.copy(code = input.code.trim()) to now()
        out(state.loyaltyCards(acc))
    }
    route("DELETE", "/me/loyalty/{storeId}") {
        val acc = account()
        acc.loyalty.remove(path["storeId"])
        out(state.loyaltyCards(acc))
    }
    route("POST", "/rx-photos") {
        account()
        if (query["consent"] != "1") fail(400, "Acceptez l'envoi de l'ordonnance à la pharmacie.")
        val photo = RxPhoto("rx-${state.newId()}", state.keepImage(bytes), now())
        state.rxPhotos[photo.id] = photo
        out(photo)
    }

    // ── Medicine availability requests ──
    route("POST", "/avail") {
        val acc = account()
        val s = state
        if (!s.support.availEnabled) fail(400, "La recherche de médicaments n'est pas disponible pour le moment.")
        val n = body<NewAvailRequest>()
        if (n.name.isBlank() && n.photoId == null) fail(400, "Indiquez le nom du médicament ou joignez une photo.")
        if (n.quantity !in 1..99) fail(400, "Quantité invalide.")
        val photo = n.photoId?.let { s.rxPhotos[it] ?: fail(400, "Photo introuvable, renvoyez-la.") }
        val pharmacies = s.stores.values.filter {
            it.cityId == n.cityId && it.active && it.kind == SombaConfig.PHARMACY && s.availPartners[it.id] != false
        }
        if (pharmacies.isEmpty()) fail(400, "Aucune pharmacie partenaire dans cette ville pour le moment.")
        // A new search closes the previous one.
        s.avail.values.filter { it.userId == acc.id && it.req.status == "open" }.forEach { it.req = it.req.copy(status = "cancelled") }
        val replies = pharmacies.map {
            val m = distanceM(n.lat, n.lng, it.lat, it.lng)
            AvailReply(s.newId(), it.id, it.name, "pending", distanceM = m, distanceLabel = distanceLabel(m))
        }.sortedBy { it.distanceM ?: Int.MAX_VALUE }
        val label = listOf(n.name.trim(), n.dosage.trim()).filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { "Médicament en photo" }
        val req = AvailRequest(s.newId(), n.name.trim(), n.dosage.trim(), n.quantity, label, photo?.url, n.cityId, "open",
            createdAt = now(), expiresAt = now() + AVAIL_TTL_MS, deliveryFee = s.support.pharmacyFee ?: SombaConfig.DEFAULT_PHARMACY_FEE, replies = replies)
        s.avail[req.id] = AvailRec(req, acc.id, n.lat, n.lng)
        out(req)
    }
    route("GET", "/avail/current") {
        val acc = account()
        state.avail.values.filter { it.userId == acc.id }.map { state.availView(it) }.lastOrNull { it.status == "open" }?.let { out(it) }
    }
    fun Call.myAvail(): AvailRec {
        val acc = account()
        return state.avail[id()]?.takeIf { it.userId == acc.id } ?: fail(404, "Recherche introuvable")
    }
    route("GET", "/avail/{id}") { out(state.availView(myAvail())) }
    route("POST", "/avail/{id}/cancel") {
        val rec = myAvail()
        if (state.availView(rec).status == "open") rec.req = rec.req.copy(status = "cancelled")
        out(rec.req)
    }
    route("POST", "/avail/{id}/replies/{replyId}/refuse") {
        val rec = myAvail()
        val rid = id("replyId")
        if (rec.req.replies.none { it.id == rid }) fail(404, "Réponse introuvable")
        rec.req = rec.req.copy(replies = rec.req.replies.map { if (it.id == rid) it.copy(refused = true) else it })
        out(state.availView(rec))
    }
}
