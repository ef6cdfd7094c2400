/*
 * The stand-in backend (see StandInServer.kt): sessions and roles, sign-up and sign-in, and what anyone may read
 * (cities, stores, products, search, support, contact, legal texts, ads, uploaded images, the commune search).
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.stubs

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdBanner
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdsFeed
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.PublicReview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.PublicReviews
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.PushTokenBody
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.UploadedImage
import java.text.Normalizer
import java.time.Instant
import java.time.LocalTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// ── Reading the body and the session ───────────────────────────────────────────────

fun Call.str(key: String): String? = obj[key]?.jsonPrimitive?.contentOrNull
fun Call.text(key: String): String = str(key) ?: fail(400, "Champ manquant : $key")
fun Call.int(key: String): Int? = obj[key]?.jsonPrimitive?.intOrNull
fun Call.bool(key: String): Boolean? = obj[key]?.jsonPrimitive?.booleanOrNull
fun Call.has(key: String) = obj.containsKey(key)

fun Call.account(): Account {
    val token = header("X-Session-Token") ?: fail(401, "Connectez-vous pour continuer.")
    val acc = state.sessions[token]?.let { state.accounts[it] } ?: fail(401, "Session expirée. Reconnectez-vous.")
    if (!acc.active) fail(401, "Ce compte est désactivé.")
    return acc
}

fun Call.optionalAccount(): Account? = header("X-Session-Token")?.let { account() }

fun Call.admin(): Account = account().also { if (it.role != "admin") fail(403, "Réservé aux administrateurs.") }

fun Call.superAdmin(): Account = admin().also { if (!it.superAdmin) fail(403, "Réservé au super administrateur.") }

/** A super admin covers every city; another admin only the cities given to it. */
fun Account.covers(cityId: String?) = role != "admin" || superAdmin || cityId == null || cityId in cityIds

/** The store the caller works for: its own for a store account, the X-Act-As-Store one for an admin. */
fun Call.actingStore(): Store {
    val acc = account()
    val id = when (acc.role) {
        "magasin" -> acc.storeId
        "admin" -> header("X-Act-As-Store") ?: fail(400, "Choisissez le magasin à ouvrir.")
        else -> fail(403, "Réservé aux magasins.")
    }
    val store = state.stores[id] ?: fail(404, "Magasin introuvable")
    if (!acc.covers(store.cityId)) fail(403, "Ce magasin n'est pas dans vos villes.")
    return store
}

/** The driver the caller is: itself, or the X-Act-As-Driver one for an admin. */
fun Call.actingDriver(): Account {
    val acc = account()
    return when (acc.role) {
        "livreur" -> acc
        "admin" -> {
            val id = header("X-Act-As-Driver")?.toLongOrNull() ?: fail(400, "Choisissez le livreur à ouvrir.")
            val d = state.accounts[id]?.takeIf { it.role == "livreur" } ?: fail(404, "Livreur introuvable")
            if (!acc.covers(d.cityId)) fail(403, "Ce livreur n'est pas dans vos villes.")
            d
        }
        else -> fail(403, "Réservé aux livreurs.")
    }
}

fun Call.authReply(acc: Account) = buildJsonObject {
    put("token", state.newSession(acc))
    put("user", out(state.user(acc)))
}

/** Keeps an uploaded JPEG and gives the address it is served back at. */
fun State.keepImage(bytes: ByteArray): String {
    if (bytes.isEmpty()) fail(400, "Photo vide")
    val name = "${newId()}.jpg"
    images[name] = bytes
    return "$baseUrl/uploads/$name"
}

fun fold(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()

fun StandInServer.publicRoutes() {
    // ── Sign-up, sign-in, me ──
    route("POST", "/auth/login") {
        val acc = state.accountByPhone(text("phone"))?.takeIf { state.checkPassword(it, text("password")) }
            ?: fail(401, "Numéro ou mot de passe incorrect.")
        if (!acc.active) fail(403, "Ce compte est désactivé. Contactez le support.")
        authReply(acc)
    }
    route("POST", "/auth/register") {
        val name = text("name").trim()
        val phone = text("phone").trim()
        val password = text("password")
        if (name.length < 2) fail(400, "Indiquez votre nom.")
        if (state.phoneKey(phone).length < 9) fail(400, "Numéro de téléphone invalide.")
        if (password.length < 6) fail(400, "Le mot de passe doit faire au moins 6 caractères.")
        if (bool("acceptTerms") != true) fail(400, "Acceptez les conditions pour créer un compte.")
        if (state.accountByPhone(phone) != null) fail(409, "Un compte existe déjà avec ce numéro.")
        val acc = Account(state.newId(), "client", name, phone)
        state.setPassword(acc, password)
        acc.termsVersion = int("termsVersion") ?: state.legal.version
        acc.termsAcceptedAt = now()
        state.accounts[acc.id] = acc
        authReply(acc)
    }
    route("GET", "/auth/me") { out(state.user(account())) }
    route("POST", "/auth/password") {
        val acc = account()
        if (!state.checkPassword(acc, text("currentPassword"))) fail(400, "Mot de passe actuel incorrect.")
        val next = text("newPassword")
        if (next.length < 6) fail(400, "Le nouveau mot de passe doit faire au moins 6 caractères.")
        state.setPassword(acc, next)
        acc.mustChangePassword = false
        out(state.user(acc))
    }
    route("POST", "/auth/logout") {
        header("X-Session-Token")?.let { state.sessions.remove(it) }
        Unit
    }
    route("POST", "/me/accept-terms") {
        val acc = account()
        acc.termsVersion = int("version") ?: fail(400, "Version manquante")
        acc.termsAcceptedAt = now()
        out(state.user(acc))
    }
    route("POST", "/me/delete") {
        val acc = account()
        if (!state.checkPassword(acc, text("password"))) fail(400, "Mot de passe incorrect.")
        state.accounts.remove(acc.id)
        state.sessions.values.removeAll { it == acc.id }
        Unit
    }
    route("POST", "/me/push-token") {
        val b = body<PushTokenBody>()
        state.pushTokens[b.token] = optionalAccount()?.id to b
        Unit
    }
    route("POST", "/me/push-token/remove") {
        state.pushTokens.remove(text("token"))
        Unit
    }

    // ── Catalogue ──
    route("GET", "/cities") { out(state.cities.values.filter { it.active }.map { state.cityView(it) }) }
    route("GET", "/stores") {
        val city = query["city"]
        val list = state.stores.values.filter { it.active && state.isPublic(it.approval) && (city == null || it.cityId == city) }
            .map { state.storeView(it) }
        // Featured stores (a running "featured_store" ad) come first.
        out(list.sortedBy { if (it.adId != null) 0 else 1 })
    }
    route("GET", "/stores/{id}/products") {
        val store = state.stores[path["id"]]?.takeIf { it.active } ?: fail(404, "Magasin introuvable")
        out(state.products.values.filter { it.storeId == store.id }.map { state.productView(it) })
    }
    route("GET", "/stores/{id}/reviews") {
        val store = state.stores[path["id"]] ?: fail(404, "Magasin introuvable")
        val rated = state.orders.values.filter { it.storeId == store.id }.mapNotNull { o -> state.reviews[o.id]?.let { o to it } }
            .filter { !it.second.hidden }.sortedByDescending { it.second.createdAt }
        out(PublicReviews(
            rating = rated.takeIf { it.size >= RATED_FROM }?.map { it.second.input.storeRating }?.average(),
            ratingCount = rated.size,
            praise = tagCounts(rated.flatMap { it.second.input.storeTags }.filter { it in SombaConfig.STORE_PRAISE }),
            reviews = rated.map { (o, r) ->
                PublicReview(o.customerName.substringBefore(' '), r.input.storeRating, r.input.storeComment, r.input.storeTags, r.createdAt)
            },
        ))
    }
    route("GET", "/search") {
        // The commune search of CommuneGeocoder comes here too (format=json&q="Commune, Ville").
        if (query["format"] != null) return@route geocode(query["q"].orEmpty())
        val q = fold(query["q"].orEmpty().trim())
        if (q.length < 2) return@route out(emptyList<Unit>())
        out(state.products.values.filter { p ->
            val s = state.stores[p.storeId]
            s != null && s.active && (fold(p.name).contains(q) || fold(p.format).contains(q) || fold(p.aisle).contains(q))
        }.take(40).map { state.productView(it) })
    }
    route("GET", "/support") {
        val s = state.support
        val open = openAt(s.orderOpen, s.orderClose)
        out(s.copy(ordersOpen = open, serverTime = now(), nextOpenAt = if (open) null else nextOpening(s.orderOpen)))
    }
    route("GET", "/contact") { out(state.contact) }
    route("GET", "/legal") { out(state.legal) }

    // ── Ads ──
    route("GET", "/ads") {
        val city = query["city"]
        val banners = state.runningAds(city, "banner").map {
            AdBanner(it.id, it.imageUrl, it.text, it.ctaLabel, state.adView(it).advertiserName, it.targetStoreId, it.targetProductId)
        }
        val sponsored = state.runningAds(city, "sponsored_products").flatMap { ad ->
            ad.productIds.mapNotNull { state.products[it] }.filter { it.inStock && state.stores[it.storeId]?.active == true }
                .map { state.productView(it).copy(adId = ad.id) }
        }
        out(AdsFeed(banners, sponsored))
    }
    route("POST", "/ads/{id}/{kind}") {
        val ad = state.ads[id()] ?: fail(404, "Annonce introuvable")
        when (path["kind"]) {
            "view" -> state.adViews[ad.id] = (state.adViews[ad.id] ?: 0) + 1
            "click" -> state.adClicks[ad.id] = (state.adClicks[ad.id] ?: 0) + 1
            else -> fail(404, "Introuvable")
        }
        Unit
    }

    // ── Uploaded images, served back at the address the upload returned ──
    route("GET", "/uploads/{name}") { state.images[path["name"]] ?: fail(404, "Image introuvable") }
    route("POST", "/review-photos") {
        account()
        out(UploadedImage(state.keepImage(bytes)))
    }
    route("POST", "/admin/images") {
        admin()
        out(UploadedImage(state.keepImage(bytes)))
    }
}

/** The next time orders open, after now, in the service's time zone. */
fun nextOpening(open: String): Long {
    val t = Instant.ofEpochMilli(now()).atZone(zone)
    var at = t.with(LocalTime.parse(open))
    if (!at.isAfter(t)) at = at.plusDays(1)
    return at.toInstant().toEpochMilli()
}

/** The commune search of CommuneGeocoder, answered like its geocoding server: [{"lat": "…", "lon": "…"}], from the seed communes. */
private fun Call.geocode(q: String): JsonArray {
    val commune = fold(q.substringBefore(',').trim())
    val cityName = fold(q.substringAfter(',', "").trim())
    val city = state.cities.values.firstOrNull { fold(it.name) == cityName } ?: state.cities.values.firstOrNull { c -> c.communes.any { fold(it) == commune } }
    val name = city?.communes?.firstOrNull { fold(it) == commune } ?: return JsonArray(emptyList())
    val center = state.communeCenters["${city.id}/$name"] ?: SombaConfig.cityCenter(city.id).let { listOf(it.lat, it.lng) }
    return JsonArray(listOf(buildJsonObject {
        put("lat", center[0].toString()); put("lon", center[1].toString()); put("display_name", "$name, ${city.name}")
    }))
}
