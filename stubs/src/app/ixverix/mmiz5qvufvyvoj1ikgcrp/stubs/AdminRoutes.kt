/*
 * The stand-in backend (see StandInServer.kt): the admins' calls. Create/edit/delete of stores, products, drivers,
 * store accounts, admins, cities, promos, ads, settings and legal versions; approvals of what a city admin proposes;
 * the action log; orders, reviews and claims; dashboard, driver earnings and settlement; live driver positions.
 * A super admin covers every city, another admin only its own cities.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.stubs

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Ad
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdMonth
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdPrices
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdRevenue
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAccountInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAction
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAvail
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAvailCity
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAvailStore
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminCreated
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminDriverEarnings
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminLegal
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminLogPage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminReview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ApprovalItem
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.City
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.CityInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.CityStat
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ClaimEvent
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ClaimItem
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ContactInfo
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Dashboard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Driver
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.DriverCreated
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.DriverEarningRow
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.DriverInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.IssueProduct
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LegalAcceptance
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LegalTexts
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LiveDriver
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LiveOrder
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LogAdmin
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.MissingPhotoOrder
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.MissingPhotos
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ProductInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Promo
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.PromoInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ReviewedProduct
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Settlement
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StatusCount
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreAccountCreated
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreAccountInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreStat
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.TempPassword
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

fun slug(s: String) = fold(s).replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "x" }

fun State.uniqueId(base: String, taken: (String) -> Boolean): String =
    generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { !taken(it) }

val hhmm = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")

/** What a city admin creates waits for the super admin; a super admin's is public at once. */
fun State.propose(admin: Account, kind: String, id: String, title: String, detail: String, cityId: String?): String {
    if (admin.superAdmin) return ""
    approvals["$kind/$id"] = ApprovalItem(kind, id, title, detail, cityId?.let { cities[it]?.name }.orEmpty(), admin.name, now())
    return "pending"
}

/** How many proposals wait for a decision in this admin's sight: all for the super admin, its own for a city admin. */
fun State.pendingFor(admin: Account) = approvals.values.count { it.status == "pending" && (admin.superAdmin || it.proposedBy == admin.name) }

fun State.driverView(a: Account): Driver {
    val mine = orders.values.filter { it.driver?.id == a.id }
    val od = orderDriver(a)
    val tips = mine.filter { it.status == SombaConfig.DELIVERED }.map { it.tip }.filter { it > 0 }
    return Driver(a.id, a.phone, a.name, a.active, a.moto, a.plate, mine.count { !it.isFinished }, od.rating, od.ratingCount,
        tips.sum(), tips.size, 0, a.cityId)
}

fun State.adminReview(o: Order): AdminReview {
    val r = reviews[o.id]
    val c = claims[o.id]
    val i = r?.input
    fun item(id: String) = o.items.firstOrNull { it.productId == id }
    // A claim taken over stays open for the app; claimProcessingAt tells it apart.
    return AdminReview(
        id = o.id, orderId = o.id, storeName = o.storeName, driverName = o.driver?.name, customerName = o.customerName.substringBefore(' '),
        storeRating = i?.storeRating ?: 0, storeComment = i?.storeComment.orEmpty(), driverRating = i?.driverRating,
        driverComment = i?.driverComment.orEmpty(), tip = reviewTip(o), hidden = r?.hidden ?: false,
        createdAt = r?.createdAt ?: c?.createdAt ?: o.createdAt,
        products = i?.products.orEmpty().map { ReviewedProduct(it.productId, item(it.productId)?.name.orEmpty(), item(it.productId)?.emoji.orEmpty(), it.rating) },
        driverTags = i?.driverTags.orEmpty(), storeTags = i?.storeTags.orEmpty(), orderTags = i?.orderTags.orEmpty(),
        issueProducts = i?.issueProducts.orEmpty().map { IssueProduct(it, item(it)?.name.orEmpty(), item(it)?.emoji.orEmpty()) },
        photoUrl = i?.photoUrl, claimStatus = c?.status.orEmpty().replace("processing", "open"), claimNote = c?.note.orEmpty(), claimRefund = c?.amount ?: 0,
        claimSolution = c?.solution.orEmpty(), claimHistory = c?.history.orEmpty(), orderNumber = o.displayNumber,
        claimResolvedAt = c?.resolvedAt, customerFullName = o.customerName, phone = o.phone, total = o.total,
        paymentMethod = o.paymentMethod, orderPhotos = o.photos, claimMethod = c?.method.orEmpty(), claimReference = c?.reference.orEmpty(),
        claimItems = c?.items.orEmpty(), orderItems = o.items, claimOnly = r == null, claimPhotos = c?.input?.photos.orEmpty(),
        claimComment = c?.input?.comment.orEmpty(), claimRequestedItems = c?.input?.items.orEmpty(), claimCreatedAt = c?.createdAt,
        claimProcessingAt = c?.processingAt, claimReply = c?.reply.orEmpty(),
    )
}

fun State.adminLegal() = AdminLegal(
    legal.version, legal.terms, legal.privacy, legal.updatedAt,
    upToDate = accounts.values.count { it.termsVersion >= legal.version }, pending = accounts.values.count { it.termsVersion < legal.version },
    acceptances = accounts.values.filter { it.termsAcceptedAt != null }.sortedByDescending { it.termsAcceptedAt }
        .map { LegalAcceptance(it.id, it.name, it.phone, it.role, it.termsVersion, it.termsAcceptedAt) },
)

fun Call.scopedOrders(admin: Account) = state.orders.values.filter { admin.covers(it.cityId) && (query["city"] == null || it.cityId == query["city"]) }

fun Call.adminStore(admin: Account, id: String?): Store =
    state.stores[id]?.takeIf { admin.covers(it.cityId) } ?: fail(404, "Magasin introuvable")

fun Call.adminDriver(admin: Account): Account =
    state.accounts[id()]?.takeIf { it.role == "livreur" && admin.covers(it.cityId) } ?: fail(404, "Livreur introuvable")

fun State.checkPhoneFree(phone: String, except: Long? = null) {
    if (phoneKey(phone).length < 9) fail(400, "Numéro de téléphone invalide.")
    accountByPhone(phone)?.let { if (it.id != except) fail(409, "Ce numéro est déjà utilisé par ${it.name}.") }
}

fun State.newStaff(role: String, name: String, phone: String, password: String?): Pair<Account, String> {
    if (name.isBlank()) fail(400, "Indiquez le nom.")
    checkPhoneFree(phone)
    val pw = password?.takeIf { it.isNotBlank() } ?: tempPassword()
    if (pw.length < 6) fail(400, "Le mot de passe doit faire au moins 6 caractères.")
    val acc = Account(newId(), role, name.trim(), phone.trim(), mustChangePassword = password.isNullOrBlank(), termsVersion = 0)
    setPassword(acc, pw)
    accounts[acc.id] = acc
    return acc to pw
}

/** Gives the account a temporary password, to be changed at its next sign-in. */
fun State.resetPassword(acc: Account): String = tempPassword().also { setPassword(acc, it); acc.mustChangePassword = true }

fun State.adOf(admin: Account, id: Long): Ad =
    ads[id]?.takeIf { admin.superAdmin || it.cityIds.isEmpty() || it.cityIds.any { c -> admin.covers(c) } } ?: fail(404, "Annonce introuvable")

fun State.promoOf(admin: Account, id: Long): Promo =
    promos[id]?.takeIf { admin.covers(stores[it.storeId]?.cityId) } ?: fail(404, "Code promo introuvable")

fun Call.adFrom(admin: Account, input: AdInput, old: Ad?): Ad {
    if (input.placement !in listOf("banner", "featured_store", "sponsored_products", "push")) fail(400, "Emplacement invalide")
    if (input.endsAt <= input.startsAt) fail(400, "La fin doit suivre le début.")
    if (input.placement == "sponsored_products" && input.productIds.isEmpty()) fail(400, "Choisissez les produits sponsorisés.")
    if (input.cityIds.any { !admin.covers(it) }) fail(403, "Cette ville n'est pas dans les vôtres.")
    if (!admin.superAdmin && input.cityIds.isEmpty()) fail(400, "Choisissez au moins une ville.")
    val base = old ?: Ad(id = state.newId(), createdAt = now())
    return base.copy(
        advertiserStoreId = input.advertiserStoreId, advertiserName = input.advertiserName.trim(), advertiserPhone = input.advertiserPhone.trim(),
        placement = input.placement, imageUrl = input.imageUrl, text = input.text.trim(), ctaLabel = input.ctaLabel.trim(),
        targetStoreId = input.targetStoreId, targetProductId = input.targetProductId, productIds = input.productIds, cityIds = input.cityIds,
        startsAt = input.startsAt, endsAt = input.endsAt, price = input.price, currency = input.currency, paymentMethod = input.paymentMethod,
        paid = input.paid, freeLaunch = input.freeLaunch, commune = input.commune,
    )
}

fun Call.promoFrom(admin: Account, input: PromoInput, old: Promo?): Promo {
    val store = adminStore(admin, input.storeId)
    val code = input.code.trim().uppercase()
    if (!Regex("^[A-Z0-9_-]{3,20}$").matches(code)) fail(400, "Le code fait de 3 à 20 lettres ou chiffres, sans espace.")
    if (state.promos.values.any { it.id != old?.id && it.storeId == store.id && it.code == code }) fail(409, "Ce code existe déjà pour ce magasin.")
    if (input.kind !in listOf("percent", "amount", "products")) fail(400, "Type de remise invalide")
    if (input.value <= 0 || (input.kind != "amount" && input.value > 100)) fail(400, "Valeur de remise invalide.")
    if (input.kind == "products" && input.productIds.isEmpty()) fail(400, "Choisissez les produits en promotion.")
    if (input.endsAt <= input.startsAt) fail(400, "La fin doit suivre le début.")
    val base = old ?: Promo(id = state.newId(), code = code, storeId = store.id, createdAt = now())
    return base.copy(code = code, storeId = store.id, kind = input.kind, value = input.value, productIds = input.productIds,
        label = input.label.trim(), startsAt = input.startsAt, endsAt = input.endsAt, minOrder = input.minOrder,
        perUser = input.perUser.coerceAtLeast(1), maxUses = input.maxUses.coerceAtLeast(0))
}

fun Call.storeFrom(admin: Account, input: StoreInput, old: Store?): Store {
    if (input.name.isBlank()) fail(400, "Indiquez le nom du magasin.")
    val city = state.cities[input.cityId] ?: fail(400, "Ville inconnue")
    if (!admin.covers(city.id)) fail(403, "Cette ville n'est pas dans les vôtres.")
    if (input.kind !in listOf(SombaConfig.SUPERMARKET, SombaConfig.PHARMACY)) fail(400, "Type de magasin invalide")
    if (listOf(input.openTime, input.closeTime).any { it.isNotEmpty() && !hhmm.matches(it) }) fail(400, "Heures au format HH:mm.")
    if (input.deliveryMinutes <= 0) fail(400, "Indiquez le temps de livraison.")
    val base = old ?: Store(id = state.uniqueId(slug(input.name)) { state.stores.containsKey(it) }, name = "", tagline = "", deliveryMinutes = 0, deliveryFee = 0)
    return base.copy(name = input.name.trim(), tagline = input.tagline.trim(), commune = input.commune, deliveryMinutes = input.deliveryMinutes,
        logoUrl = input.logoUrl, active = input.active, address = input.address.trim(), cityId = city.id, lat = input.lat, lng = input.lng,
        kind = input.kind, openTime = input.openTime.ifEmpty { null }, closeTime = input.closeTime.ifEmpty { null },
        loyaltyMode = input.loyaltyMode ?: base.loyaltyMode)
}

fun Call.productFrom(admin: Account, input: ProductInput, old: Product?): Product {
    val store = adminStore(admin, input.storeId)
    if (input.name.isBlank() || input.aisle.isBlank()) fail(400, "Indiquez le nom et le rayon.")
    if (input.price <= 0) fail(400, "Le prix doit être positif.")
    val base = old ?: Product(id = state.uniqueId(slug("${store.id} ${input.name} ${input.format}")) { state.products.containsKey(it) },
        storeId = store.id, name = "", aisle = "", price = 0, emoji = if (store.kind == SombaConfig.PHARMACY) "💊" else "🛒")
    return base.copy(storeId = store.id, name = input.name.trim(), format = input.format.trim(), aisle = input.aisle, price = input.price,
        photoUrl = input.photoUrl, inStock = input.inStock, prescription = input.prescription)
}

fun Call.cityFrom(input: CityInput, old: City?): City {
    if (input.name.isBlank()) fail(400, "Indiquez le nom de la ville.")
    if (input.deliveryFee < 0 || input.minOrder < 0) fail(400, "Montants invalides.")
    val base = old ?: City(id = state.uniqueId(slug(input.name)) { state.cities.containsKey(it) }, name = "")
    return base.copy(name = input.name.trim(), deliveryFee = input.deliveryFee, minOrder = input.minOrder,
        communes = input.communes.map { it.trim() }.filter { it.isNotEmpty() }.distinct(), active = input.active)
}

fun StandInServer.adminRoutes() {
    route("GET", "/admin/scope") {
        val a = admin()
        val ids = if (a.superAdmin) state.cities.keys.toList() else a.cityIds
        out(AdminScope(a.superAdmin, ids, ids.mapNotNull { state.cities[it]?.name }, state.pendingFor(a)))
    }

    // ── Contact, settings, legal texts ──
    route("GET", "/admin/contact") { admin(); out(state.contact) }
    route("PUT", "/admin/contact") {
        val a = superAdmin()
        state.contact = body<ContactInfo>()
        state.logAction(a, null, "Coordonnées de contact modifiées")
        out(state.contact)
    }
    route("GET", "/admin/settings") { admin(); out(state.support) }
    route("PATCH", "/admin/settings") {
        val a = superAdmin()
        var s = state.support
        listOf("openTime", "closeTime", "orderOpen", "orderClose").forEach { k -> str(k)?.let { if (!hhmm.matches(it)) fail(400, "Heures au format HH:mm.") } }
        if ((int("deliveryCutPct") ?: 0) !in 0..100) fail(400, "La part de la plateforme va de 0 à 100 %.")
        if ((int("cashMax") ?: 0) < 0 || (int("pharmacyFee") ?: 0) < 0 || (int("pharmacyMin") ?: 0) < 0) fail(400, "Montants invalides.")
        s = s.copy(
            phone = str("phone") ?: s.phone, whatsapp = str("whatsapp") ?: s.whatsapp, openTime = str("openTime") ?: s.openTime,
            closeTime = str("closeTime") ?: s.closeTime, orderOpen = str("orderOpen") ?: s.orderOpen, orderClose = str("orderClose") ?: s.orderClose,
            deliveryCutPct = int("deliveryCutPct") ?: s.deliveryCutPct, pharmacyFee = int("pharmacyFee") ?: s.pharmacyFee,
            pharmacyMin = int("pharmacyMin") ?: s.pharmacyMin, photoRequired = bool("photoRequired") ?: s.photoRequired,
            cashEnabled = bool("cashEnabled") ?: s.cashEnabled, cashMax = int("cashMax") ?: s.cashMax, availEnabled = bool("availEnabled") ?: s.availEnabled,
        )
        state.support = s
        state.logAction(a, null, "Réglages modifiés : ${obj.keys.joinToString(", ")}")
        out(s)
    }
    route("GET", "/admin/legal") { admin(); out(state.adminLegal()) }
    route("PATCH", "/admin/legal") {
        val a = superAdmin()
        val terms = text("terms"); val privacy = text("privacy")
        if (terms.isBlank() || privacy.isBlank()) fail(400, "Les deux textes sont obligatoires.")
        val publish = bool("publish") == true
        val l = state.legal
        state.legal = LegalTexts(if (publish) l.version + 1 else l.version, terms, privacy, if (publish) now() else l.updatedAt)
        state.logAction(a, null, if (publish) "Conditions publiées : version ${state.legal.version}" else "Conditions corrigées (version ${l.version})")
        out(state.adminLegal())
    }

    // ── Cities ──
    route("GET", "/admin/cities") { val a = admin(); out(state.cities.values.filter { a.covers(it.id) }.map { state.cityView(it) }) }
    route("POST", "/admin/cities") {
        val a = superAdmin()
        val c = cityFrom(body(), null)
        state.cities[c.id] = c
        state.logAction(a, c.id, "Ville créée : ${c.name}")
        out(state.cityView(c))
    }
    route("PATCH", "/admin/cities/{id}") {
        val a = superAdmin()
        val c = cityFrom(body(), state.cities[path["id"]] ?: fail(404, "Ville introuvable"))
        state.cities[c.id] = c
        state.logAction(a, c.id, "Ville modifiée : ${c.name}")
        out(state.cityView(c))
    }
    route("DELETE", "/admin/cities/{id}") {
        val a = superAdmin()
        val c = state.cities[path["id"]] ?: fail(404, "Ville introuvable")
        if (state.stores.values.any { it.cityId == c.id } || state.drivers.any { it.cityId == c.id })
            fail(400, "${c.name} a encore des magasins ou des livreurs.")
        state.cities.remove(c.id)
        state.logAction(a, null, "Ville supprimée : ${c.name}")
        Unit
    }

    // ── Stores and products ──
    route("GET", "/admin/stores") { val a = admin(); out(state.stores.values.filter { a.covers(it.cityId) }.map { state.storeView(it) }) }
    route("POST", "/admin/stores") {
        val a = admin()
        var s = storeFrom(a, body(), null)
        s = s.copy(approval = state.propose(a, "store", s.id, s.name, "Nouveau magasin", s.cityId), proposedBy = if (a.superAdmin) "" else a.name)
        state.stores[s.id] = s
        state.logAction(a, s.cityId, "Magasin créé : ${s.name}")
        out(state.storeView(s))
    }
    route("PATCH", "/admin/stores/{id}") {
        val a = admin()
        val old = adminStore(a, path["id"])
        val s = if (has("name")) storeFrom(a, body(), old) else old.copy(active = bool("active") ?: old.active)
        state.stores[s.id] = s
        state.logAction(a, s.cityId, if (has("name")) "Magasin modifié : ${s.name}" else "Magasin ${if (s.active) "activé" else "désactivé"} : ${s.name}")
        out(state.storeView(s))
    }
    route("GET", "/admin/products") {
        val a = admin()
        out(state.products.values.filter { p -> (query["storeId"] == null || p.storeId == query["storeId"]) && a.covers(state.stores[p.storeId]?.cityId) }
            .map { state.productView(it) })
    }
    route("POST", "/admin/products") {
        val a = admin()
        val p = productFrom(a, body(), null)
        state.products[p.id] = p
        state.logAction(a, state.stores[p.storeId]?.cityId, "Produit ajouté : ${p.fullName} (${state.stores[p.storeId]?.name})")
        out(state.productView(p))
    }
    route("PATCH", "/admin/products/{id}") {
        val a = admin()
        val old = state.products[path["id"]]?.takeIf { a.covers(state.stores[it.storeId]?.cityId) } ?: fail(404, "Produit introuvable")
        val p = if (has("name")) productFrom(a, body(), old) else old.copy(inStock = bool("inStock") ?: old.inStock)
        state.products[p.id] = p
        state.logAction(a, state.stores[p.storeId]?.cityId, if (has("name")) "Produit modifié : ${p.fullName}" else "Stock de ${p.fullName} : ${if (p.inStock) "en stock" else "épuisé"}")
        out(state.productView(p))
    }
    route("DELETE", "/admin/products/{id}") {
        val a = admin()
        val p = state.products[path["id"]]?.takeIf { a.covers(state.stores[it.storeId]?.cityId) } ?: fail(404, "Produit introuvable")
        state.products.remove(p.id)
        state.logAction(a, state.stores[p.storeId]?.cityId, "Produit supprimé : ${p.fullName}")
        Unit
    }

    // ── Accounts: store accounts, drivers, admins ──
    route("GET", "/admin/store-accounts") {
        val a = admin()
        out(state.accounts.values.filter { it.role == "magasin" && (query["storeId"] == null || it.storeId == query["storeId"]) && a.covers(state.stores[it.storeId]?.cityId) }
            .map { state.user(it) })
    }
    route("POST", "/admin/store-accounts") {
        val a = admin()
        val input = body<StoreAccountInput>()
        val store = adminStore(a, input.storeId)
        val (acc, pw) = state.newStaff("magasin", input.name, input.phone, input.password)
        acc.storeId = store.id; acc.cityId = store.cityId
        state.logAction(a, store.cityId, "Compte magasin créé : ${acc.name} (${store.name})")
        out(StoreAccountCreated(state.user(acc), pw))
    }
    route("PATCH", "/admin/store-accounts/{id}") {
        val a = admin()
        val acc = state.accounts[id()]?.takeIf { it.role == "magasin" && a.covers(state.stores[it.storeId]?.cityId) } ?: fail(404, "Compte introuvable")
        if (has("name")) {
            val input = body<StoreAccountInput>()
            val store = adminStore(a, input.storeId)
            if (input.name.isBlank()) fail(400, "Indiquez le nom.")
            state.checkPhoneFree(input.phone, acc.id)
            acc.name = input.name.trim(); acc.phone = input.phone.trim(); acc.storeId = store.id; acc.cityId = store.cityId
        }
        bool("active")?.let { acc.active = it }
        state.logAction(a, acc.cityId, "Compte magasin modifié : ${acc.name}")
        out(state.user(acc))
    }
    route("POST", "/admin/users/{id}/reset-password") {
        val a = admin()
        val acc = state.accounts[id()]?.takeIf { it.role != "admin" && a.covers(it.cityId) } ?: fail(404, "Compte introuvable")
        val pw = state.resetPassword(acc)
        state.logAction(a, acc.cityId, "Mot de passe réinitialisé : ${acc.name}")
        out(TempPassword(pw))
    }
    route("GET", "/admin/drivers") { val a = admin(); out(state.drivers.filter { a.covers(it.cityId) }.map { state.driverView(it) }) }
    route("POST", "/admin/drivers") {
        val a = admin()
        val input = body<DriverInput>()
        if (state.cities[input.cityId] == null) fail(400, "Ville inconnue")
        if (!a.covers(input.cityId)) fail(403, "Cette ville n'est pas dans les vôtres.")
        val (acc, pw) = state.newStaff("livreur", input.name, input.phone, input.password)
        acc.moto = input.moto.trim(); acc.plate = input.plate.trim().uppercase(); acc.cityId = input.cityId
        state.logAction(a, acc.cityId, "Livreur créé : ${acc.name}")
        out(DriverCreated(state.driverView(acc), pw))
    }
    route("PATCH", "/admin/drivers/{id}") {
        val a = admin()
        val d = adminDriver(a)
        if (has("name")) {
            val input = body<DriverInput>()
            if (input.name.isBlank()) fail(400, "Indiquez le nom.")
            if (state.cities[input.cityId] == null || !a.covers(input.cityId)) fail(400, "Ville invalide")
            state.checkPhoneFree(input.phone, d.id)
            d.name = input.name.trim(); d.phone = input.phone.trim(); d.moto = input.moto.trim(); d.plate = input.plate.trim().uppercase(); d.cityId = input.cityId
        }
        bool("active")?.let { d.active = it }
        // Switched off, he is taken off each of his unfinished orders, as "Retirer le livreur" does for one.
        val released = if (bool("active") == false) state.orders.values.filter { it.driver?.id == d.id && !it.isFinished }.onEach { state.save(it.copy(driver = null)) } else emptyList()
        state.logAction(a, d.cityId, if (has("name")) "Livreur modifié : ${d.name}" else "Livreur ${if (d.active) "activé" else "désactivé"} : ${d.name}")
        out(state.driverView(d).copy(releasedOrders = released.size))
    }
    route("POST", "/admin/drivers/{id}/settle") {
        val a = admin()
        val d = adminDriver(a)
        val b = state.balance(d)
        d.lastSettlement = Settlement(b.toRemit, a.name, now())
        state.logAction(a, d.cityId, "Caisse soldée : ${d.name} (${app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc(b.toRemit)})")
        out(state.balance(d))
    }
    route("GET", "/admin/admins") { superAdmin(); out(state.accounts.values.filter { it.role == "admin" }.map { state.adminAccount(it) }) }
    route("POST", "/admin/admins") {
        val a = superAdmin()
        val input = body<AdminAccountInput>()
        if (input.cityIds.isEmpty() || input.cityIds.any { state.cities[it] == null }) fail(400, "Choisissez les villes de cet administrateur.")
        val (acc, pw) = state.newStaff("admin", input.name, input.phone, input.password)
        acc.email = input.email.trim(); acc.cityIds = input.cityIds; acc.cityId = input.cityIds.first()
        state.logAction(a, null, "Administrateur créé : ${acc.name}")
        out(AdminCreated(state.adminAccount(acc), pw))
    }
    fun Call.otherAdmin(a: Account) = state.accounts[id()]?.takeIf { it.role == "admin" }?.also {
        if (it.id == a.id) fail(400, "Vous ne pouvez pas faire cela sur votre propre compte.")
    } ?: fail(404, "Administrateur introuvable")
    route("PATCH", "/admin/admins/{id}") {
        val a = superAdmin()
        val acc = otherAdmin(a)
        if (has("name")) {
            val ids = obj["cityIds"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
            if (ids.isEmpty() || ids.any { state.cities[it] == null }) fail(400, "Choisissez les villes de cet administrateur.")
            state.checkPhoneFree(text("phone"), acc.id)
            acc.name = text("name").trim(); acc.phone = text("phone").trim(); acc.email = str("email").orEmpty().trim(); acc.cityIds = ids
        }
        bool("active")?.let { acc.active = it }
        state.logAction(a, null, "Administrateur modifié : ${acc.name}")
        out(state.adminAccount(acc))
    }
    route("POST", "/admin/admins/{id}/reset-password") {
        val a = superAdmin()
        val acc = otherAdmin(a)
        val pw = state.resetPassword(acc)
        state.logAction(a, null, "Mot de passe réinitialisé : ${acc.name}")
        out(TempPassword(pw))
    }
    route("DELETE", "/admin/admins/{id}") {
        val a = superAdmin()
        val acc = otherAdmin(a)
        state.accounts.remove(acc.id)
        state.sessions.values.removeAll { it == acc.id }
        state.logAction(a, null, "Administrateur supprimé : ${acc.name}")
        Unit
    }

    // ── Approvals and the action log ──
    route("GET", "/admin/approvals") {
        val a = admin()
        out(state.approvals.values.filter { (query["status"] == "all" || it.status == "pending") && (a.superAdmin || it.proposedBy == a.name) }
            .sortedByDescending { it.proposedAt })
    }
    route("POST", "/admin/approvals/{kind}/{id}") {
        val a = superAdmin()
        val key = "${path["kind"]}/${path["id"]}"
        val item = state.approvals[key]?.takeIf { it.status == "pending" } ?: fail(404, "Rien à valider")
        val approve = when (str("decision")) { "approve" -> true; "refuse" -> false; else -> fail(400, "Décision invalide") }
        val reason = str("reason").orEmpty().trim()
        if (!approve && reason.isEmpty()) fail(400, "Indiquez la raison du refus.")
        val approval = if (approve) "" else "refused"
        when (item.kind) {
            "store" -> state.stores[item.id]?.let { state.stores[it.id] = it.copy(approval = approval, refuseReason = reason) }
            "promo" -> item.id.toLongOrNull()?.let { state.promos[it] }?.let { state.promos[it.id] = it.copy(approval = approval, refuseReason = reason) }
            "ad" -> item.id.toLongOrNull()?.let { state.ads[it] }?.let { state.ads[it.id] = it.copy(approval = approval, refuseReason = reason) }
        }
        state.approvals[key] = item.copy(status = if (approve) "approved" else "refused", refuseReason = reason)
        state.logAction(a, null, "${if (approve) "Validé" else "Refusé"} : ${item.title}")
        buildJsonObject { put("items", out(state.approvals.values.filter { it.status == "pending" }.sortedByDescending { it.proposedAt })) }
    }
    route("GET", "/admin/log") {
        val a = admin()
        val adminId = query["admin"]?.toLongOrNull()
        val city = query["logCity"]
        val before = query["before"]?.toLongOrNull()
        val entries = state.log.asReversed().filter {
            (a.superAdmin || it.adminId == a.id || (it.cityId != null && a.covers(it.cityId))) &&
                (adminId == null || it.adminId == adminId) && (city == null || it.cityId == city) && (before == null || it.id < before)
        }.take(30)
        out(AdminLogPage(entries, state.accounts.values.filter { it.role == "admin" }.map { acc ->
            LogAdmin(acc.id, acc.name, if (acc.superAdmin) "Toutes les villes" else acc.cityIds.mapNotNull { state.cities[it]?.name }.joinToString(", "))
        }))
    }

    // ── Orders, reviews, claims ──
    route("GET", "/admin/orders") {
        val a = admin()
        val status = query["status"]
        out(scopedOrders(a).filter { status == null || (if (status == "blocked") it.codeBlocked else it.status == status) }
            .sortedByDescending { it.createdAt }.map { state.orderView(it, true) })
    }
    route("PATCH", "/admin/orders/{id}") {
        val a = admin()
        var o = state.order(id()).also { if (!a.covers(it.cityId)) fail(404, "Commande introuvable") }
        val by = a.name
        when {
            bool("resetCode") == true -> {
                o = o.copy(codeAttempts = 0, codeBlocked = false, adminActions = o.adminActions + AdminAction("unblock", by, now()))
                state.logAction(a, o.cityId, "Livraison débloquée : ${o.displayNumber}")
            }
            bool("forceDeliver") == true -> {
                if (o.isFinished) fail(400, "Cette commande est déjà ${o.status.lowercase()}.")
                if (o.driver == null) fail(400, "Aucun livreur sur cette commande.")
                o = state.push(o.copy(status = SombaConfig.DELIVERED, deliveredAt = now(), codeBlocked = false,
                    adminActions = o.adminActions + AdminAction("deliver", by, now())), "delivered")
                state.logAction(a, o.cityId, "Livraison confirmée par l'admin : ${o.displayNumber}")
            }
            else -> {
                str("status")?.let {
                    if (it !in SombaConfig.STATUSES) fail(400, "Statut invalide")
                    o = o.copy(status = it, deliveredAt = if (it == SombaConfig.DELIVERED) now() else o.deliveredAt)
                }
                if (has("driverId")) {
                    o = if (obj["driverId"] is JsonNull) o.copy(driver = null) else {
                        val d = state.accounts[int("driverId")?.toLong()]?.takeIf { it.role == "livreur" && it.active } ?: fail(404, "Livreur introuvable")
                        o.copy(driver = state.orderDriver(d))
                    }
                }
                state.logAction(a, o.cityId, "Commande modifiée : ${o.displayNumber} (${o.status}${o.driver?.let { ", ${it.name}" }.orEmpty()})")
            }
        }
        out(state.orderView(state.save(o), true))
    }
    route("POST", "/admin/orders/{id}/cancel") {
        val a = admin()
        val o = state.order(id()).also { if (!a.covers(it.cityId)) fail(404, "Commande introuvable") }
        val reason = text("reason")
        val c = state.cancel(o, listOfNotNull(reason, str("note")).joinToString(" : "), a.name)
        state.logAction(a, o.cityId, "Commande annulée : ${o.displayNumber} ($reason)")
        out(state.orderView(c, true))
    }
    route("GET", "/admin/reviews") {
        val a = admin()
        out(scopedOrders(a).filter { state.reviews.containsKey(it.id) }.map { state.adminReview(it) }.sortedByDescending { it.createdAt })
    }
    route("PATCH", "/admin/reviews/{id}") {
        val a = admin()
        val o = state.order(id()).also { if (!a.covers(it.cityId)) fail(404, "Avis introuvable") }
        val r = state.reviews[o.id] ?: fail(404, "Avis introuvable")
        r.hidden = bool("hidden") ?: r.hidden
        state.logAction(a, o.cityId, "Avis ${if (r.hidden) "masqué" else "affiché"} : ${o.displayNumber}")
        out(state.adminReview(o))
    }
    route("GET", "/admin/claims") {
        val a = admin()
        out(scopedOrders(a).filter { o -> state.claims[o.id]?.let { query["status"] == null || it.status == query["status"] } == true }
            .map { state.adminReview(it) }.sortedByDescending { it.claimCreatedAt })
    }
    route("PATCH", "/admin/claims/{id}") {
        val a = admin()
        val o = state.order(id()).also { if (!a.covers(it.cityId)) fail(404, "Réclamation introuvable") }
        val c = state.claims[o.id] ?: fail(404, "Réclamation introuvable")
        val status = text("status")
        if (status !in listOf("open", "processing", "resolved")) fail(400, "Statut invalide")
        // A resolved claim can only be put back to handle ("Remettre à traiter").
        if (c.status == "resolved" && status != "open") fail(400, "Cette réclamation est déjà résolue.")
        val solution = str("solution")
        if (solution != null && solution !in SombaConfig.SOLUTIONS) fail(400, "Solution invalide")
        if (status == "resolved" && solution == null) fail(400, "Choisissez la solution.")
        val amount = int("amount") ?: 0
        if (amount < 0 || (solution in listOf(SombaConfig.SOLUTION_REFUND, SombaConfig.SOLUTION_VOUCHER) && amount <= 0)) fail(400, "Indiquez le montant.")
        val method = str("method")
        if (solution == SombaConfig.SOLUTION_REFUND && method !in SombaConfig.REFUND_METHODS) fail(400, "Choisissez le moyen de remboursement.")
        c.status = status
        str("note")?.let { c.note = it }
        str("reply")?.let { c.reply = it }
        solution?.let { c.solution = it; c.amount = amount }
        method?.let { c.method = it }
        str("reference")?.let { c.reference = it }
        obj["items"]?.let { c.items = it.jsonArray.map { e -> wire.decodeFromJsonElement(ClaimItem.serializer(), e) } }
        if (status == "processing") c.processingAt = now()
        if (status == "resolved") {
            c.resolvedAt = now()
            // A voucher is credited to the customer's balance, spent on the next orders.
            if (solution == SombaConfig.SOLUTION_VOUCHER) o.userId?.let { state.accounts[it] }?.let { it.vouchers += amount }
        }
        c.history += ClaimEvent(status, c.solution, c.amount, str("note").orEmpty(), c.method, c.reference, now())
        state.logAction(a, o.cityId, "Réclamation ${o.displayNumber} : $status${solution?.let { " (${SombaConfig.solutionLabel(it)})" }.orEmpty()}")
        out(state.adminReview(o))
    }

    // ── Figures ──
    route("GET", "/admin/dashboard") {
        val a = admin()
        val since = query["since"]?.toLongOrNull() ?: 0
        val scoped = scopedOrders(a)
        val list = scoped.filter { it.createdAt >= since }
        val delivered = list.filter { it.status == SombaConfig.DELIVERED }
        fun sales(l: List<Order>) = l.sumOf { it.subtotal }.toDouble()
        val today = startOfDay()
        val todayDone = scoped.filter { it.status == SombaConfig.DELIVERED && (it.deliveredAt ?: 0) >= today }
        val missing = todayDone.filter { it.pickupPhotos.isEmpty() || it.deliveryPhotos.isEmpty() || it.handoverNoPhoto }
        val inScope = state.cities.values.filter { a.covers(it.id) && (query["city"] == null || it.id == query["city"]) }
        // The paid ads shown in the chosen city, within the admin's cities (an ad naming no city shows in all).
        val paidAds = state.ads.values.filter { ad -> ad.paid && !ad.freeLaunch && ad.createdAt >= since && inScope.any { ad.cityIds.isEmpty() || it.id in ad.cityIds } }
        val month = DateTimeFormatter.ofPattern("yyyy-MM").withZone(zone)
        out(Dashboard(
            orders = list.count { !it.isCancelled }, sales = sales(delivered), commission = sales(delivered) * COMMISSION_RATE,
            deliveryFees = delivered.sumOf { it.deliveryFee }.toDouble(), deliveryFeesCollected = delivered.sumOf { it.platformShare ?: 0 }.toDouble(),
            byStatus = (SombaConfig.STATUSES + SombaConfig.CANCELLED).map { s -> StatusCount(s, list.count { it.status == s }) },
            perStore = delivered.groupBy { it.storeId }.map { (id, l) -> StoreStat(id, l.first().storeName, l.size, sales(l), sales(l) * COMMISSION_RATE) },
            openClaims = scoped.count { o -> state.claims[o.id]?.let { it.status != "resolved" } == true },
            adRevenue = AdRevenue(paidAds.filter { it.currency == "FC" }.sumOf { it.price }, paidAds.filter { it.currency == "USD" }.sumOf { it.price },
                paidAds.groupBy { month.format(Instant.ofEpochMilli(it.createdAt)) }.toSortedMap().map { (m, l) ->
                    AdMonth(m, l.filter { it.currency == "FC" }.sumOf { it.price }, l.filter { it.currency == "USD" }.sumOf { it.price }, l.size)
                }),
            missingPhotosToday = MissingPhotos(
                delivered = todayDone.size, count = missing.size, noPickup = missing.count { it.pickupPhotos.isEmpty() },
                noDelivery = missing.count { it.deliveryPhotos.isEmpty() }, numbers = missing.map { it.displayNumber },
                overdue = missing.count { (it.deliveredAt ?: 0) < now() - 3_600_000 }, noPhotoHandovers = missing.count { it.handoverNoPhoto },
                orders = missing.map { MissingPhotoOrder(it.displayNumber, it.deliveredAt ?: 0, it.pickupPhotos.isEmpty(), it.deliveryPhotos.isEmpty(), it.handoverNoPhoto) },
            ),
            cityFigures = inScope.map { c ->
                val l = delivered.filter { it.cityId == c.id }
                CityStat(c.id, c.name, list.count { it.cityId == c.id && !it.isCancelled }, sales(l), sales(l) * COMMISSION_RATE,
                    l.filter { it.isCash }.sumOf { it.total }.toDouble(), state.totals(l).earnings.toDouble(), l.size)
            },
            pendingApprovals = state.pendingFor(a),
        ))
    }
    route("GET", "/admin/driver-earnings") {
        val a = admin()
        val since = query["since"]?.toLongOrNull()
        val drivers = state.drivers.filter { a.covers(it.cityId) && (query["city"] == null || it.cityId == query["city"]) }
        val rows = drivers.map { d -> DriverEarningRow(d.id, d.name, d.phone, d.active, state.totals(state.deliveredBy(d, since)), state.balance(d)) }
        out(AdminDriverEarnings(state.cutPct(), state.totals(drivers.flatMap { state.deliveredBy(it, since) }),
            rows.sumOf { maxOf(0, it.balance.toRemit) }, rows.sumOf { maxOf(0, -it.balance.toRemit) }, rows))
    }
    route("GET", "/admin/live") {
        val a = admin()
        out(state.drivers.filter { it.active && a.covers(it.cityId) && (query["city"] == null || it.cityId == query["city"]) }.map { d ->
            LiveDriver(d.id, d.name, d.phone, d.moto, d.plate, d.cityId, d.location?.lat, d.location?.lng, d.location?.at,
                state.orders.values.filter { it.driver?.id == d.id && !it.isFinished }.map {
                    LiveOrder(it.id, it.displayNumber, it.customerName, it.commune, it.address, it.storeName, it.pickedUpAt, it.deliveryLat, it.deliveryLng)
                })
        })
    }

    // ── Ads and promos ──
    route("GET", "/admin/ads") {
        val a = admin()
        out(state.ads.values.filter { a.superAdmin || it.cityIds.any { c -> a.covers(c) } }.sortedByDescending { it.createdAt }.map { state.adView(it) })
    }
    route("POST", "/admin/ads") {
        val a = admin()
        var ad = adFrom(a, body(), null)
        ad = ad.copy(approval = state.propose(a, "ad", ad.id.toString(), ad.advertiserName.ifBlank { "Annonce" }, ad.text, ad.cityIds.firstOrNull()),
            proposedBy = if (a.superAdmin) "" else a.name)
        state.ads[ad.id] = ad
        state.logAction(a, ad.cityIds.firstOrNull(), "Annonce créée : ${state.adView(ad).advertiserName}")
        out(state.adView(ad))
    }
    route("PATCH", "/admin/ads/{id}") {
        val a = admin()
        val old = state.adOf(a, id())
        val ad = when {
            has("placement") -> adFrom(a, body(), old)
            has("suspended") -> old.copy(suspended = bool("suspended") == true)
            else -> old.copy(paid = bool("paid") ?: old.paid)
        }
        state.ads[ad.id] = ad
        state.logAction(a, ad.cityIds.firstOrNull(), "Annonce modifiée : ${state.adView(ad).advertiserName} (${obj.keys.first()})")
        out(state.adView(ad))
    }
    route("POST", "/admin/ads/{id}/push") {
        val a = admin()
        val ad = state.adOf(a, id())
        if (state.adStatus(ad) != "running" || !state.isPublic(ad.approval)) fail(400, "Seule une annonce en cours peut être envoyée.")
        // The customers' phones registered in the ad's cities (all cities when it names none), and in its commune when it names one.
        val reached = state.pushTokens.values.count { (id, p) ->
            id?.let { state.accounts[it] }?.role == "client" &&
                (ad.cityIds.isEmpty() || p.cityId in ad.cityIds) && (ad.commune.isBlank() || p.commune == ad.commune)
        }
        val sent = ad.copy(pushSentAt = now(), pushCount = reached)
        state.ads[ad.id] = sent
        state.logAction(a, ad.cityIds.firstOrNull(), "Notification envoyée : ${state.adView(ad).advertiserName}")
        out(state.adView(sent))
    }
    route("DELETE", "/admin/ads/{id}") {
        val a = admin()
        val ad = state.adOf(a, id())
        state.ads.remove(ad.id)
        state.approvals.remove("ad/${ad.id}")
        state.logAction(a, ad.cityIds.firstOrNull(), "Annonce supprimée : ${state.adView(ad).advertiserName}")
        Unit
    }
    route("GET", "/admin/ad-prices") { admin(); out(state.adPrices) }
    route("PUT", "/admin/ad-prices") {
        val a = superAdmin()
        val p = body<AdPrices>()
        if (listOf(p.banner, p.featuredStore, p.sponsoredProducts, p.push).any { it.week < 0 || it.month < 0 }) fail(400, "Prix invalides.")
        state.adPrices = p
        state.logAction(a, null, "Tarifs publicitaires modifiés")
        out(p)
    }
    route("GET", "/admin/promos") {
        val a = admin()
        out(state.promos.values.filter { a.covers(state.stores[it.storeId]?.cityId) }.sortedByDescending { it.createdAt }.map { state.promoView(it) })
    }
    route("POST", "/admin/promos") {
        val a = admin()
        var p = promoFrom(a, body(), null)
        p = p.copy(approval = state.propose(a, "promo", p.id.toString(), p.code, state.promoLabel(p), state.stores[p.storeId]?.cityId),
            proposedBy = if (a.superAdmin) "" else a.name)
        state.promos[p.id] = p
        state.logAction(a, state.stores[p.storeId]?.cityId, "Code promo créé : ${p.code}")
        out(state.promoView(p))
    }
    route("PATCH", "/admin/promos/{id}") {
        val a = admin()
        val old = state.promoOf(a, id())
        val p = if (has("code")) promoFrom(a, body(), old) else old.copy(suspended = bool("suspended") ?: old.suspended)
        state.promos[p.id] = p
        state.logAction(a, state.stores[p.storeId]?.cityId, "Code promo modifié : ${p.code}")
        out(state.promoView(p))
    }
    route("DELETE", "/admin/promos/{id}") {
        val a = admin()
        val p = state.promoOf(a, id())
        state.promos.remove(p.id)
        state.approvals.remove("promo/${p.id}")
        state.logAction(a, state.stores[p.storeId]?.cityId, "Code promo supprimé : ${p.code}")
        Unit
    }

    // ── Medicine availability ──
    route("GET", "/admin/avail") {
        val a = admin()
        val recs = state.avail.values.filter { a.covers(it.req.cityId) }.map { state.availView(it) }
        val pharmacies = state.stores.values.filter { it.kind == SombaConfig.PHARMACY && a.covers(it.cityId) }
        out(AdminAvail(
            enabled = state.support.availEnabled, superAdmin = a.superAdmin,
            cities = state.cities.values.filter { a.covers(it.id) }.map { AdminAvailCity(it.id, it.name) },
            stores = pharmacies.map { s ->
                val replies = recs.flatMap { r -> r.replies.filter { it.storeId == s.id }.map { r to it } }
                val answered = replies.filter { it.second.answeredAt != null }
                AdminAvailStore(s.id, s.name, s.cityId, s.active, state.availPartners[s.id] != false, replies.size, answered.size,
                    replies.size - answered.size, answered.takeIf { it.isNotEmpty() }?.map { (r, rep) -> (rep.answeredAt!! - r.createdAt) / 60_000.0 }?.average())
            },
            requests = recs.size, unanswered = recs.count { r -> r.replies.none { it.answeredAt != null } }, ordered = recs.count { it.orderId != null },
        ))
    }
    route("PATCH", "/admin/avail/stores/{id}") {
        val a = admin()
        val s = adminStore(a, path["id"])
        if (s.kind != SombaConfig.PHARMACY) fail(400, "Seules les pharmacies répondent aux recherches.")
        state.availPartners[s.id] = bool("partner") ?: true
        state.logAction(a, s.cityId, "${s.name} ${if (state.availPartners[s.id] == true) "reçoit" else "ne reçoit plus"} les recherches de médicaments")
        Unit
    }
}
