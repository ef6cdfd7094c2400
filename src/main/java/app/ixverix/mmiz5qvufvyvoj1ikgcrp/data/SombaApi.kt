/*
 * Wraps the app's backend HTTP calls in one shared Ktor client. Each method builds a URL on the
 * configured base, attaches headers from the mutable token and act-as fields, and sends any body
 * through one of two jsonBody overloads. Most methods hand the response to checked(), which passes
 * 2xx replies on to be decoded as the return type. Any other status becomes an ApiException, and a
 * 401 also clears the token and calls onSessionExpired. userMessage turns any thrown failure into
 * a French sentence for the screen. Session fields are read when each request is built, so they
 * must be set before the calls that need them.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import android.util.Log
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.BuildConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.TextContent
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import io.ktor.serialization.ContentConvertException
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A readable sentence for any failure: an [ApiException] already carries its own
 *  message; anything else is logged and reported plainly as a parsing, network or
 *  unexpected failure. */
fun Throwable.userMessage(): String {
    // ApiException texts come from checked() as server refusals, so only other failures are
    // written to the log under the "SombaApi" tag, with their stack trace.
    if (this !is ApiException) {
        Log.e("SombaApi", "Request failed", this)
    }
    // ApiException is matched first so the server's own text wins, with the generic sentence
    // covering one that has no message. Anything unmatched shows its class name, e.g. an
    // IllegalStateException yields "Une erreur est survenue (IllegalStateException). Réessayez."
    return when (this) {
        is ApiException -> message ?: "Une erreur est survenue."
        is kotlinx.serialization.SerializationException,
        is ContentConvertException,
        is IllegalArgumentException -> "Réponse inattendue du serveur. Mettez l'application à jour ou réessayez."
        is java.io.IOException,
        is java.nio.channels.UnresolvedAddressException -> "Pas de connexion. Vérifiez votre réseau et réessayez."
        else -> "Une erreur est survenue (${this::class.simpleName}). Réessayez."
    }
}

/** The same sentence as [Throwable.userMessage], for callers that pass the failure. */
@JvmName("userMessageOf")
fun userMessage(t: Throwable): String = t.userMessage()

/**
 * Client for the backend API; every path is appended to [base]. Singleton, so every caller shares
 * one base and one client. Admin requests are authenticated with [auth], store portal requests
 * with [storeAuth] and driver requests with [driverAuth]. Every call passes the response through
 * checked() before decoding it as the return type.
 */
object SombaApi {
    /**
     * The one backend address, BuildConfig.API_BASE_URL. Trailing slashes are trimmed so the
     * "$base/..." joins below never produce a doubled slash.
     */
    private val base = BuildConfig.API_BASE_URL.trimEnd('/')

    /** Session token of the signed-in user; attached as X-Session-Token when set. */
    @Volatile
    var token: String? = null

    /** Called when the backend rejects the stored token with 401 Unauthorized. */
    var onSessionExpired: (() -> Unit)? = null

    /** Sent as the X-Act-As-Store header when set. */
    @Volatile
    var actAsStoreId: String? = null

    /** Sent as the X-Act-As-Driver header (numeric driver id) when set. */
    @Volatile
    var actAsDriverId: Long? = null

    /**
     * Unknown response fields are skipped, nulls or unknown enum values fall back to property
     * defaults, and defaults are always sent. With explicitNulls off, null properties such as an
     * absent cityId or commune are left out of encoded JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
        coerceInputValues = true
        // Lenient mode also accepts input outside strict JSON, such as unquoted keys and unquoted
        // string values.
        isLenient = true
    }

    // One OkHttp-backed client is reused by every request; its ContentNegotiation uses the json
    // instance above both to decode replies and to encode data-class bodies.
    private val client = HttpClient(OkHttp) {
        // With expectSuccess off, Ktor hands back non-2xx responses instead of throwing, which is
        // what lets checked() read the server's error body and raise its own ApiException.
        expectSuccess = false
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) {
            // A whole request may take 30 s, of which at most 15 s may go to connecting; a timeout
            // is thrown as an exception and never reaches checked().
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 15_000
        }
    }

    // The token is read as each request is built, so setting or clearing it affects the next call;
    // while it is null no header is added.
    private fun HttpRequestBuilder.auth() {
        token?.let { header("X-Session-Token", it) }
    }

    // Store portal calls carry the session plus, when an id is set, the store to act as; without
    // one only the session header goes out.
    private fun HttpRequestBuilder.storeAuth() {
        auth()
        actAsStoreId?.let { header("X-Act-As-Store", it) }
    }

    // Works like storeAuth for drivers; the Long id is sent as its decimal text, e.g. 42 becomes
    // "42".
    private fun HttpRequestBuilder.driverAuth() {
        auth()
        actAsDriverId?.let { header("X-Act-As-Driver", it.toString()) }
    }

    // Data-class bodies go through ContentNegotiation, which needs this content type to pick the
    // JSON converter and then applies the json settings. This is how a null property, such as the
    // password in updateStoreAccount, is left out of the body.
    private fun HttpRequestBuilder.jsonBody(value: Any?) {
        contentType(ContentType.Application.Json)
        setBody(value)
    }

    /** Attach a raw JSON object as the request body (keeps ContentNegotiation out of the way). */
    private fun HttpRequestBuilder.jsonBody(value: JsonObject) {
        // Kotlin picks this overload whenever the argument is a JsonObject, such as the result of
        // buildJsonObject. Those bodies are sent as literal text, so explicit JsonNull entries
        // reach the server exactly as written. Examples are updateOrder's cleared driver and
        // decideApproval's null reason.
        setBody(TextContent(value.toString(), ContentType.Application.Json))
    }

    // A 2xx reply passes through unchanged for the caller to decode. Otherwise the error text
    // comes from an ApiError body when one decodes, and from the fallback sentence when it does
    // not: a 404 returning an HTML page gives "Erreur du serveur (404). Réessayez."
    private suspend fun HttpResponse.checked(): HttpResponse {
        if (status.isSuccess()) return this
        val msg = runCatching { body<ApiError>().error }.getOrNull()
            ?: "Erreur du serveur (${status.value}). Réessayez."
        // Only a 401 while a token is stored ends the session. The token is cleared before the
        // callback runs, so later 401s with no token do not call onSessionExpired again, and the
        // ApiException is still thrown afterwards.
        if (status == HttpStatusCode.Unauthorized && token != null) {
            token = null
            onSessionExpired?.invoke()
        }
        throw ApiException(msg)
    }

    // ── Discovery endpoints ──────────────────────────────────────────────

    suspend fun stores(city: String? = null): List<Store> =
        client.get("$base/stores") {
            // Without a city the query parameter is left off entirely.
            if (city != null) parameter("city", city)
        }.checked().body()

    // Public calls like this one use neither auth helper, so no session header is sent.
    suspend fun cities(): List<City> =
        client.get("$base/cities").checked().body()

    // ---- Catalog ---------------------------------------------------------------
    suspend fun products(storeId: String): List<Product> =
        client.get("$base/stores/${storeId.encodeURLPathPart()}/products").checked().body()

    // ---- Public store info -----------------------------------------------------
    suspend fun support(): SupportSettings = client.get("$base/support").checked().body()
    suspend fun contact(): ContactInfo = client.get("$base/contact").checked().body()

    /** Contact info of the signed-in admin; the request carries the admin auth. */
    suspend fun adminContact(): ContactInfo =
        client.get("$base/admin/contact") { auth() }.checked().body()

    // ---------- Public ----------

    suspend fun storePublicReviews(storeId: String): PublicReviews =
        client.get("$base/stores/${storeId.encodeURLPathPart()}/reviews").checked().body()

    // ---------- Search ----------

    suspend fun search(query: String): List<Product> =
        client.get("$base/search") { parameter("q", query) }.checked().body()

    // ---------- Admin: store & settings ----------

    suspend fun saveContact(info: ContactInfo): ContactInfo =
        client.put("$base/admin/contact") {
            auth()
            // All nine ContactInfo fields are written on every save, so the PUT always carries the
            // complete record.
            jsonBody(buildJsonObject {
                put("phone", info.phone)
                put("whatsapp", info.whatsapp)
                put("email", info.email)
                put("facebook", info.facebook)
                put("tiktok", info.tiktok)
                put("instagram", info.instagram)
                put("website", info.website)
                put("serviceHours", info.serviceHours)
                put("deliveryHours", info.deliveryHours)
            })
        }.checked().body()

    suspend fun ads(city: String): AdsFeed {
        val response = client.get("$base/ads") {
            // Here the city is required and always sent, unlike in stores().
            parameter("city", city)
        }
        return response.checked().body()
    }

    // Reporting an ad event is best effort: any failure is swallowed.
    suspend fun adEvent(adId: Long, kind: String, deviceId: String) {
        // runCatching only catches thrown failures such as network errors. Since checked() is not
        // called and expectSuccess is off, an error status is ignored as well. The request carries
        // no session header.
        runCatching {
            client.post("$base/ads/$adId/$kind") {
                // AdEvent wraps only the device id and is encoded through ContentNegotiation.
                jsonBody(AdEvent(deviceId))
            }
        }
    }

    suspend fun adminAds(): List<Ad> {
        val response = client.get("$base/admin/ads") {
            auth()
        }
        return response.checked().body()
    }

    suspend fun createAd(input: AdInput): Ad {
        val response = client.post("$base/admin/ads") {
            auth()
            jsonBody(input)
        }
        return response.checked().body()
    }

    // updateAd, setAdSuspended and setAdPaid all PATCH the same ad URL and differ only in the
    // body, which ranges from a full AdInput to a single flag.
    suspend fun updateAd(id: Long, input: AdInput): Ad =
        client.patch("$base/admin/ads/$id") {
            auth()
            jsonBody(input)
        }.checked().body()

    /** Admin: suspend (or unsuspend) an ad. */
    suspend fun setAdSuspended(id: Long, suspended: Boolean): Ad =
        client.patch("$base/admin/ads/$id") {
            auth()
            // Only the suspended key is sent, so no other ad field is part of this request.
            jsonBody(buildJsonObject { put("suspended", suspended) })
        }.checked().body()

    /** Admin: mark an ad paid (or unpaid). */
    suspend fun setAdPaid(id: Long, paid: Boolean): Ad =
        client.patch("$base/admin/ads/$id") {
            auth()
            jsonBody(buildJsonObject { put("paid", paid) })
        }.checked().body()

    /** Admin: send a push notification for an ad. */
    suspend fun sendAdPush(id: Long): Ad =
        client.post("$base/admin/ads/$id/push") {
            // The request has no body; the reply is decoded as an Ad.
            auth()
        }.checked().body()

    // ---- Admin sponsorisé ----

    suspend fun deleteAd(id: Long) {
        // A successful reply is not decoded; the call only throws when checked() rejects the
        // status.
        client.delete("$base/admin/ads/$id") { auth() }.let { it.checked() }
    }

    suspend fun adPrices(): AdPrices =
        client.get("$base/admin/ad-prices") { auth() }
            .let { it.checked() }
            .body()

    suspend fun saveAdPrices(prices: AdPrices): AdPrices =
        client.put("$base/admin/ad-prices") {
            auth()
            jsonBody(prices)
        }.let { it.checked() }
            .body()

    // ---- Codes promo ----

    /** Vérifie un code promo pour un magasin et une liste d'articles. */
    suspend fun checkPromo(code: String, storeId: String, items: List<NewOrderItem>): PromoCheck =
        client.post("$base/promo/check") {
            // The session is attached when present, and the code, store id and item list travel
            // together in one PromoCheckBody.
            auth()
            jsonBody(PromoCheckBody(code, storeId, items))
        }.let { it.checked() }
            .body()

    // ---- Promo management (admin backend) ----

    suspend fun adminPromos(): List<Promo> =
        client.get("$base/admin/promos") { auth() }.checked().body()

    suspend fun createPromo(input: PromoInput): Promo =
        client.post("$base/admin/promos") { auth(); jsonBody(input) }.checked().body()

    suspend fun updatePromo(id: Long, input: PromoInput): Promo =
        client.patch("$base/admin/promos/$id") { auth(); jsonBody(input) }.checked().body()

    // Uses the same single-flag PATCH pattern as setAdSuspended, but against the promo URL.
    suspend fun setPromoSuspended(id: Long, suspended: Boolean): Promo =
        client.patch("$base/admin/promos/$id") { auth(); jsonBody(buildJsonObject { put("suspended", suspended) }) }.checked().body()

    suspend fun deletePromo(id: Long) {
        client.delete("$base/admin/promos/$id") {
            auth()
        }.checked()
    }

    suspend fun storeAds(): List<Ad> = client.get("$base/store/ads") {
        // storeAuth adds the act-as-store header when one is set.
        storeAuth()
    }.checked().body()

    suspend fun login(phone: String, password: String, deviceId: String?): AuthResponse =
        client.post("$base/auth/login") {
            // Login sends no session header, and a null deviceId is left out of the body because
            // explicitNulls is off.
            jsonBody(LoginBody(phone, password, deviceId))
        }.checked().body()

    suspend fun register(
        name: String, phone: String, password: String, deviceId: String?, termsVersion: Int?,
    ): AuthResponse = client.post("$base/auth/register") {
        // The fifth RegisterBody argument is always true here; deviceId and termsVersion follow
        // the same null-omitting rule as in login.
        jsonBody(RegisterBody(name, phone, password, deviceId, true, termsVersion))
    }.checked().body()

    // The x value is whole minutes since the epoch: any time from 60_000 to 119_999 ms gives 1, so
    // all requests within one minute share a URL and the next minute starts a new one.
    suspend fun legal(): LegalTexts = client.get("$base/legal") {
        // Changes once a minute, so cached responses are reused for at most a minute
        parameter("x", System.currentTimeMillis() / 60_000)
    }.checked().body()

    suspend fun acceptTerms(version: Int): User =
        client.post("$base/me/accept-terms") {
            // The version goes in a one-key JSON object and the reply is decoded as a User.
            auth(); jsonBody(buildJsonObject { put("version", version) })
        }.checked().body()

    suspend fun deleteAccount(password: String) {
        // The password travels in the POST body; a successful reply is not decoded.
        client.post("$base/me/delete") { auth(); jsonBody(buildJsonObject { put("password", password) }) }.checked()
    }

    suspend fun adminLegal(): AdminLegal =
        client.get("$base/admin/legal") { auth() }.checked().body()

    // Sends the terms and privacy texts to the admin legal endpoint, together with the publish flag.
    suspend fun updateLegal(terms: String, privacy: String, publish: Boolean): AdminLegal =
        client.patch("$base/admin/legal") {
            auth()
            jsonBody(
                buildJsonObject {
                    put("terms", terms)
                    put("privacy", privacy)
                    put("publish", publish)
                }
            )
        }.checked().body()

    suspend fun me(): User =
        client.get("$base/auth/me") {
            auth()
        }.checked().body()

    suspend fun changePassword(current: String, newPassword: String): User =
        client.post("$base/auth/password") {
            auth()
            // PasswordBody carries both the current and the new password in one body.
            jsonBody(PasswordBody(current, newPassword))
        }.checked().body()

    // Any failure of the logout request is ignored.
    suspend fun logout() {
        // As in adEvent, both thrown errors and error statuses are ignored, and the stored token
        // is not cleared by this method.
        runCatching {
            client.post("$base/auth/logout") { auth() }
        }
    }

    suspend fun orders(): List<Order> {
        val response = client.get("$base/orders") { auth() }
        return response.checked().body()
    }

    suspend fun placeOrder(order: NewOrder): Order {
        val response = client.post("$base/orders") {
            auth()
            // NewOrder is encoded through ContentNegotiation and the reply is decoded as an Order.
            jsonBody(order)
        }
        return response.checked().body()
    }

    /**
     * Registers the device push token with the backend, optionally together with
     * a city and a commune. The session token is sent only when one is given.
     */
    suspend fun registerPushToken(
        pushToken: String,
        session: String?,
        cityId: String? = null,
        commune: String? = null,
    ) {
        // The header comes from session rather than from token, so a caller can register with a
        // session it has not stored. A 401 still goes through checked(), which clears token if one
        // is set.
        val response = client.post("${base}/me/push-token") {
            if (session != null) header("X-Session-Token", session)
            jsonBody(PushTokenBody(pushToken, cityId, commune))
        }
        response.checked()
    }

    /**
     * Removes the device push token. Best-effort: any error is swallowed and the
     * response status is not checked.
     */
    suspend fun removePushToken(pushToken: String) {
        try {
            client.post("${base}/me/push-token/remove") {
                // Only the push token is sent; the request carries no session header.
                jsonBody(PushTokenBody(pushToken))
            }
        } catch (_: Throwable) {
            // intentionally ignored
        }
    }

    // ── Orders / vouchers ────────────────────────────────────

    suspend fun cancelMyOrder(orderId: Long): Order =
        client.post("$base/orders/$orderId/cancel") { auth() }.checked().body()

    suspend fun reviewOrder(orderId: Long, input: ReviewInput): Order =
        client.post("$base/orders/$orderId/review") { auth(); jsonBody(input) }
            .checked().body()

    suspend fun submitClaim(orderId: Long, input: ClaimInput): Order =
        client.post("$base/orders/$orderId/claim") { auth(); jsonBody(input) }
            .checked().body()

    suspend fun vouchers(): VoucherBalance =
        client.get("$base/me/vouchers") { auth() }.checked().body()

    suspend fun loyaltyCards(): List<LoyaltyCard> = client.get("$base/me/loyalty") { auth() }.checked().body()

    // The store id is encoded as one path segment, so ids with slashes or spaces stay intact. The
    // reply is the whole card list.
    suspend fun saveLoyaltyCard(storeId: String, input: LoyaltyInput): List<LoyaltyCard> =
        client.put("$base/me/loyalty/${storeId.encodeURLPathPart()}") {
            method = HttpMethod.Put
            auth()
            jsonBody(input)
        }.checked().body()

    // The delete also returns the full remaining card list rather than nothing.
    suspend fun deleteLoyaltyCard(storeId: String): List<LoyaltyCard> =
        client.delete("$base/me/loyalty/${storeId.encodeURLPathPart()}") { auth() }.checked().body()

    // Uploads a JPEG and returns the URL of the stored image.
    suspend fun uploadReviewPhoto(jpeg: ByteArray): String {
        val resp = client.post("$base/review-photos") {
            auth()
            // The JPEG goes as the raw request body typed image/jpeg, not as a multipart form, and
            // only the url field of the reply is returned.
            setBody(ByteArrayContent(jpeg, ContentType.Image.JPEG))
        }.checked()
        return resp.body<UploadedImage>().url
    }

    suspend fun uploadRxPhoto(jpeg: ByteArray): RxPhoto {
        val resp = client.post("$base/rx-photos") {
            auth()
            // consent=1 is sent with every rx photo upload.
            parameter("consent", "1")
            setBody(ByteArrayContent(jpeg, ContentType.Image.JPEG))
        }.checked()
        // The whole RxPhoto reply is returned, not just a url.
        return resp.body<RxPhoto>()
    }

    suspend fun answerQuote(orderId: Long, accept: Boolean): Order =
        client.post("$base/orders/$orderId/quote") {
            auth()
            // The accept flag is the only key in the body.
            jsonBody(buildJsonObject { put("accept", accept) })
        }.checked().body<Order>()

    // ===== Cliente: Avulsa (Rx) =====
    suspend fun availCreate(req: NewAvailRequest): AvailRequest =
        client.post("$base/avail") { auth(); jsonBody(req) }.checked().body()

    // ===== Loja =====
    suspend fun storeQuote(
        orderId: Long,
        lines: List<QuoteLine>,
        unavailable: List<String>,
        note: String,
        needOriginal: Boolean,
    ): Order = client.post("$base/store/orders/$orderId/quote") {
        storeAuth()
        // The note is trimmed before sending, while lines and unavailable go as lists.
        jsonBody(QuoteBody(lines, unavailable, note.trim(), needOriginal))
    }.checked().body()

    suspend fun storeRejectRx(orderId: Long, reason: String, note: String): Order =
        client.post("$base/store/orders/$orderId/reject") {
            storeAuth()
            jsonBody(
                buildJsonObject {
                    put("reason", reason)
                    // A blank note is left out and any other note is trimmed: "  " sends only the
                    // reason, while " ok " sends "ok".
                    if (note.isNotBlank()) put("note", note.trim())
                },
            )
        }.checked().body()

    /** The current availability request, or null when there is none. */
    suspend fun availCurrent(): AvailRequest? {
        // client.request with an explicit GET method behaves like client.get here.
        val resp = client.request("$base/avail/current") { auth(); method = HttpMethod.Get }
        val text = resp.checked().bodyAsText().trim()
        // Reading the body as text lets an empty reply or a literal null mean "none", where
        // decoding straight into AvailRequest would throw. Any other text is decoded with the same
        // json settings.
        if (text.isEmpty() || text == "null") return null
        return json.decodeFromString(AvailRequest.serializer(), text)
    }

    suspend fun availGet(id: Long): AvailRequest =
        client.request("$base/avail/$id") { auth(); method = HttpMethod.Get }.checked().body()

    // This and availRefuse POST with no body; the ids sit in the path.
    suspend fun availCancel(id: Long): AvailRequest =
        client.request("$base/avail/$id/cancel") { method = HttpMethod.Post; auth() }.checked().body()

    suspend fun availRefuse(id: Long, replyId: Long): AvailRequest =
        client.request("$base/avail/$id/replies/$replyId/refuse") { method = HttpMethod.Post; auth() }.checked().body()

    suspend fun storeAvail(): List<StoreAvail> =
        client.get("$base/store/avail") {
            storeAuth()
        }.checked().body()

    suspend fun storeAvailAnswer(replyId: Long, answer: StoreAvailAnswer): StoreAvail =
        client.post("$base/store/avail/$replyId") {
            storeAuth()
            // The answer is encoded whole through ContentNegotiation.
            jsonBody(answer)
        }.checked().body()

    suspend fun adminAvail(): AdminAvail =
        client.get("$base/admin/avail") {
            auth()
        }.checked().body()

    suspend fun adminAvailPartner(storeId: String, partner: Boolean) {
        // The reply body is not decoded; the call only checks the status.
        client.patch("$base/admin/avail/stores/$storeId") {
            auth()
            jsonBody(buildJsonObject { put("partner", partner) })
        }.checked()
    }

    // --- admin settings ---
    suspend fun adminAvailEnabled(enabled: Boolean) {
        // This PATCHes the same settings URL as updateSupport, but with the availEnabled key
        // alone.
        client.patch("$base/admin/settings") { auth(); jsonBody(buildJsonObject { put("availEnabled", enabled) }) }.checked()
    }

    // --- store portal ---
    suspend fun storeOverview(): StoreOverview = client.get("$base/store/overview") { storeAuth() }.checked().body()
    suspend fun storeSetStatus(orderId: Long, status: String): Order =
        client.patch("$base/store/orders/$orderId") { storeAuth(); jsonBody(StatusBody(status)) }.checked().body()
    // The credited flag is the only key in the body.
    suspend fun storeSetLoyaltyCredited(orderId: Long, credited: Boolean): Order =
        client.post("$base/store/orders/$orderId/loyalty") { storeAuth(); jsonBody(buildJsonObject { put("credited", credited) }) }.checked().body()

    suspend fun storePickup(orderId: Long, number: String, noPhoto: Boolean): Order =
        client.post("$base/store/orders/$orderId/pickup") {
            storeAuth()
            jsonBody(buildJsonObject {
                put("number", number)
                // noPhoto appears only when true; false sends just the number.
                if (noPhoto) put("noPhoto", true)
            })
        }.checked().body()

    suspend fun storeProducts(): List<Product> = client.get("$base/store/products") {
        storeAuth()
    }.checked().body()

    suspend fun storeUpdateProduct(
        id: String,
        price: Int? = null,
        inStock: Boolean? = null,
    ): Product = client.patch("$base/store/products/${id.encodeURLPathPart()}") {
        storeAuth()
        // Only the fields that were given are sent
        jsonBody(buildJsonObject {
            // Either field may be absent, and with both null the body is an empty object {}.
            if (price != null) put("price", price)
            if (inStock != null) put("inStock", inStock)
        })
    }.checked().body()

    // --- reviews ---
    suspend fun storeReviews(): StaffReviews =
        client.get("$base/store/reviews") { storeAuth() }.checked().body()
    suspend fun driverReviews(): StaffReviews =
        client.get("$base/driver/reviews") { driverAuth() }.checked().body()

    // --- driver ---
    suspend fun driverOrders(): List<Order> =
        client.get("$base/driver/orders") { driverAuth() }.checked().body()
    suspend fun driverAvailable(): List<Order> =
        client.get("$base/driver/available") { driverAuth() }.checked().body()

    /** Chauffeur : accepte la mission. */
    suspend fun driverAccept(orderId: Long): Order =
        client.post("$base/driver/orders/$orderId/accept") { driverAuth() }.checked().body()

    /** Chauffeur : met à jour le statut. */
    suspend fun driverSetStatus(orderId: Long, status: String): Order =
        client.patch("$base/driver/orders/$orderId") { driverAuth(); jsonBody(StatusBody(status)) }.checked().body()

    /**
     * Chauffeur : livre avec le code reçu du client. Status updates and delivery both PATCH the
     * same order URL; delivery differs only by sending status "Livrée" with the client's code.
     */
    suspend fun driverDeliver(orderId: Long, code: String): Order =
        client.patch("$base/driver/orders/$orderId") { driverAuth(); jsonBody(buildJsonObject { put("status", "Livrée"); put("code", code) }) }.checked().body()

    /**
     * Uploads a JPEG photo of the given kind for an order and returns the updated order.
     */
    suspend fun uploadOrderPhoto(orderId: Long, kind: String, jpeg: ByteArray): Order =
        client.post("$base/driver/orders/$orderId/photos") {
            driverAuth()
            // The kind goes as a query parameter while the photo bytes form the raw body, e.g.
            // SombaConfig.PHOTO_PICKUP gives ?kind=pickup.
            parameter("kind", kind)
            setBody(ByteArrayContent(jpeg, ContentType.Image.JPEG))
        }.checked().body()

    suspend fun uploadRxOriginal(orderId: Long, jpeg: ByteArray): Order =
        client.post("$base/driver/orders/$orderId/rx-original") {
            driverAuth()
            // The raw JPEG body works as in uploadOrderPhoto, but goes to the rx-original path and
            // carries no kind.
            setBody(ByteArrayContent(jpeg, ContentType.Image.JPEG))
        }.checked().body()

    suspend fun deleteOrderPhoto(orderId: Long, photoId: Long): Order =
        client.delete("$base/driver/orders/$orderId/photos/$photoId") { driverAuth() }.checked().body()

    // ===== Driver =====

    /** Earnings of the signed-in driver. */
    suspend fun driverEarnings(): DriverEarnings =
        client.get("$base/driver/earnings") { driverAuth() }.checked().body()

    /** Sends the driver's current location as a JSON body with `lat` and `lng`. */
    suspend fun driverLocation(point: GeoPoint): LocationAck =
        client.post("$base/driver/location") { driverAuth(); jsonBody(buildJsonObject { put("lat", point.lat); put("lng", point.lng) }) }
            .checked().body()

    // ===== Admin =====

    /** Live drivers, optionally filtered by city. */
    suspend fun liveDrivers(city: String? = null): List<LiveDriver> =
        client.get("$base/admin/live") { auth(); city?.let { parameter("city", it) } }.checked().body()

    /**
     * Store staff accounts, optionally scoped to one store. Optional filters such as city and
     * storeId are only sent when non-null, so null requests the unfiltered list.
     */
    suspend fun storeAccounts(storeId: String?): List<User> =
        client.get("$base/admin/store-accounts") { auth(); storeId?.let { parameter("storeId", it) } }.checked().body()

    suspend fun createStoreAccount(input: StoreAccountInput): StoreAccountCreated =
        client.post("$base/admin/store-accounts") { auth(); jsonBody(input) }.checked().body()

    // The password is never sent on update.
    suspend fun updateStoreAccount(id: Long, input: StoreAccountInput): User =
        client.patch("$base/admin/store-accounts/$id") { auth(); jsonBody(input.copy(password = null)) }.checked().body()

    suspend fun setStoreAccountActive(id: Long, active: Boolean): User =
        client.patch("$base/admin/store-accounts/$id") { auth(); jsonBody(buildJsonObject { put("active", active) }) }.checked().body()

    suspend fun resetPassword(userId: Long): String =
        client.post("$base/admin/users/$userId/reset-password") { auth() }.checked().body<TempPassword>().password

    // Admin
    /** Optional [since] and [city] filter the dashboard. */
    suspend fun dashboard(since: Long? = null, city: String? = null): Dashboard =
        client.get("$base/admin/dashboard") {
            auth()
            // Each filter is added as a query parameter only when non-null, so the no-argument
            // call sends none.
            if (since != null) parameter("since", since)
            if (city != null) parameter("city", city)
        }.checked().body()

    /** Driver earnings, optionally filtered by [since] and [city]. */
    suspend fun adminDriverEarnings(since: Long?, city: String? = null): AdminDriverEarnings =
        client.get("$base/admin/driver-earnings") {
            // Uses the same filters as dashboard, but since has no default here, so callers must
            // pass it, even as null.
            auth()
            if (since != null) parameter("since", since)
            if (city != null) parameter("city", city)
        }.checked().body()

    suspend fun settleDriver(id: Long): DriverBalance =
        client.post("$base/admin/drivers/$id/settle") { auth() }.checked().body()

    /** The admin scope of the authenticated caller. */
    suspend fun adminScope(): AdminScope =
        client.get("$base/admin/scope") { auth() }.checked().body()

    /** Comptes administrateurs de ville. Every request path is built on base, e.g. id 7 gives
     *  "$base/admin/admins/7". */
    suspend fun adminAccounts(): List<AdminAccount> =
        client.get("$base/admin/admins") { auth() }.checked().body()

    suspend fun createAdminAccount(input: AdminAccountInput): AdminCreated =
        client.post("$base/admin/admins") {
            auth()
            // The input is sent whole and the reply decodes as AdminCreated.
            jsonBody(input)
        }.checked().body()

    suspend fun updateAdminAccount(
        id: Long, name: String, phone: String, email: String, cityIds: List<String>,
    ): AdminAccount =
        client.patch("$base/admin/admins/$id") {
            auth()
            jsonBody(buildJsonObject {
                put("name", name)
                put("phone", phone)
                put("email", email)
                // cityIds becomes a JSON array of strings, and an empty list sends [].
                put("cityIds", JsonArray(cityIds.map { JsonPrimitive(it) }))
            })
        }.checked().body()

    // ── admin: admin accounts ────────────────────────────────────────────────

    suspend fun setAdminAccountActive(id: Long, active: Boolean): AdminAccount =
        client.patch("$base/admin/admins/$id") {
            // Same URL as updateAdminAccount, with only the active key.
            auth(); jsonBody(buildJsonObject { put("active", active) })
        }.checked().body()

    suspend fun resetAdminPassword(id: Long): String =
        client.post("$base/admin/admins/$id/reset-password") { auth() }.checked().body<TempPassword>().password

    suspend fun deleteAdminAccount(id: Long) {
        // The reply is not decoded.
        client.delete("$base/admin/admins/$id") { auth() }.checked()
    }

    // ── admin: approval queue ────────────────────────────────────────────────

    suspend fun approvals(all: Boolean = false): List<ApprovalItem> =
        client.get("$base/admin/approvals") { auth(); if (all) parameter("status", "all") }.checked().body()

    /** Approuve (`true`) ou refuse (`false`) la demande [kind]/[id], avec le
     *  motif [reason] envoyé tel quel dans le corps de la requête. */
    suspend fun decideApproval(kind: String, id: String, approve: Boolean, reason: String?): ApprovalResult =
        client.post("$base/admin/approvals/$kind/${id.encodeURLPathPart()}") {
            // The decision is "approve" or "refuse" from the flag, and a null reason becomes a
            // JSON null in the body rather than an absent key.
            auth(); jsonBody(buildJsonObject { put("decision", if (approve) "approve" else "refuse"); put("reason", reason) })
        }.checked().body()

    suspend fun adminLog(adminId: Long?, city: String?, before: Long?): AdminLogPage =
        client.get("$base/admin/log") {
            auth()
            // The query names differ from the argument names: adminId goes as admin and city as
            // logCity, and any null filter is left off.
            adminId?.let { parameter("admin", it) }
            city?.let { parameter("logCity", it) }
            before?.let { parameter("before", it) }
        }.checked().body()

    suspend fun adminCities(): List<City> =
        client.get("$base/admin/cities") { auth() }.checked().body()

    // ── Villaggi admin CRUD ──────────────────────────────────────────────────

    suspend fun createCity(input: CityInput): City =
        client.post("$base/admin/cities") { auth(); jsonBody(input) }.checked().body()

    suspend fun updateCity(id: String, input: CityInput): City =
        client.patch("$base/admin/cities/${id.encodeURLPathPart()}") { auth(); jsonBody(input) }
            .checked().body()

    suspend fun deleteCity(id: String) {
        // The reply is not decoded; only the status is checked.
        client.delete("$base/admin/cities/${id.encodeURLPathPart()}") { auth() }.checked()
    }

    // ── Immagini ─────────────────────────────────────────────────────────────

    /** Carica un JPEG e ritorna l'URL restituito dal server. */
    suspend fun uploadImage(jpeg: ByteArray): String {
        val resp = client.post("$base/admin/images") {
            auth()
            // The raw JPEG body works as in uploadReviewPhoto, but goes to the admin images path.
            setBody(ByteArrayContent(jpeg, ContentType.Image.JPEG))
        }.checked()
        return resp.body<UploadedImage>().url
    }

    suspend fun adminStores(): List<Store> {
        val response = client.get("$base/admin/stores") {
            auth()
        }
        return response.checked().body()
    }

    suspend fun createStore(input: StoreInput): Store {
        val response = client.post("$base/admin/stores") {
            auth()
            jsonBody(input)
        }
        return response.checked().body()
    }

    suspend fun updateStore(id: String, input: StoreInput): Store {
        val response = client.patch("$base/admin/stores/${id.encodeURLPathPart()}") {
            auth()
            jsonBody(input)
        }
        return response.checked().body()
    }

    suspend fun setStoreActive(id: String, active: Boolean): Store {
        // Same URL as updateStore, with only the active key.
        val response = client.patch("$base/admin/stores/${id.encodeURLPathPart()}") {
            auth()
            jsonBody(buildJsonObject { put("active", active) })
        }
        return response.checked().body()
    }

    // Admin product calls: each builds an authenticated request, sends it, checks the
    // response and reads the product data back.
    suspend fun adminProducts(storeId: String?): List<Product> = client.get("$base/admin/products") {
        auth()
        // With a null storeId no parameter is sent.
        storeId?.let { parameter("storeId", it) }
    }.checked().body()

    suspend fun createProduct(input: ProductInput): Product =
        client.post("$base/admin/products") {
            auth(); jsonBody(input)
        }.checked().body<Product>()

    suspend fun updateProduct(id: String, input: ProductInput): Product =
        client.patch("$base/admin/products/${id.encodeURLPathPart()}") {
            auth(); jsonBody(input)
        }.checked().body<Product>()

    // ---------- products ----------

    suspend fun setProductStock(id: String, inStock: Boolean): Product {
        // Same product URL as updateProduct, with only the inStock key.
        val response = client.patch("$base/admin/products/${id.encodeURLPathPart()}") {
            auth()
            jsonBody(buildJsonObject {
                put("inStock", inStock)
            })
        }.checked()
        return response.body()
    }

    suspend fun deleteProduct(id: String) {
        // The reply is not decoded.
        client.delete("$base/admin/products/${id.encodeURLPathPart()}") { auth() }.checked()
    }

    // ---------- drivers ----------

    suspend fun drivers(): List<Driver> {
        val response = client.get("$base/admin/drivers") { auth() }.checked()
        return response.body()
    }

    suspend fun createDriver(input: DriverInput): DriverCreated {
        val response = client.post("$base/admin/drivers") {
            auth()
            // The input is sent whole and the reply decodes as DriverCreated.
            jsonBody(input)
        }.checked()
        return response.body()
    }

    suspend fun updateDriver(id: Long, input: DriverInput): Driver =
        client.patch("$base/admin/drivers/$id") {
            // The fifth field of the input is sent as null; all others are kept.
            auth(); jsonBody(input.copy(input.component1(), input.component2(), input.component3(), input.component4(), null, input.component6()))
        }.checked().body()

    suspend fun setDriverActive(id: Long, active: Boolean): Driver =
        client.patch("$base/admin/drivers/$id") {
            // Same URL as updateDriver, with only the active key.
            auth(); jsonBody(buildJsonObject { put("active", active) })
        }.checked().body()

    suspend fun adminReviews(): List<AdminReview> =
        client.get("$base/admin/reviews") { auth() }.checked().body()

    suspend fun setReviewHidden(id: Long, hidden: Boolean): AdminReview =
        client.patch("$base/admin/reviews/$id") {
            // The hidden flag is the only key in the body.
            auth(); jsonBody(buildJsonObject { put("hidden", hidden) })
        }.checked().body()

    // ───── admin ─────

    suspend fun adminClaims(status: String?): List<AdminReview> {
        val r = client.get("$base/admin/claims") {
            // The status filter is added only when non-null.
            auth(); status?.let { parameter("status", it) }
        }.checked()
        return r.body()
    }

    suspend fun setClaimStatus(
        id: Long, status: String, note: String?,
        solution: String? = null, amount: Int? = null, refundMethod: String? = null,
        reference: String? = null, items: List<ClaimItem>? = null, reply: String? = null,
    ): AdminReview {
        val r = client.patch("$base/admin/claims/$id") {
            auth()
            jsonBody(buildJsonObject {
                // The status is always sent, and each other field is written only when non-null.
                put("status", status)
                note?.let { put("note", it) }
                reply?.let { put("reply", it) }
                solution?.let { put("solution", it) }
                amount?.let { put("amount", it) }
                // refundMethod is sent under the key "method", not "refundMethod".
                refundMethod?.let { put("method", it) }
                reference?.let { put("reference", it) }
                // A null items list omits the key, and each item becomes {productId, qty}; an
                // empty list sends [].
                items?.let { itemsList ->
                    put("items", buildJsonArray {
                        itemsList.forEach { claimItem ->
                            add(buildJsonObject {
                                put("productId", claimItem.productId)
                                put("qty", claimItem.qty)
                            })
                        }
                    })
                }
            })
        }.checked()
        return r.body()
    }

    suspend fun adminSupport(): SupportSettings {
        // This GET reads the same admin/settings URL that updateSupport and adminAvailEnabled
        // PATCH.
        val r = client.get("$base/admin/settings") { auth() }.checked()
        return r.body()
    }

    suspend fun updateSupport(settings: SupportSettings): SupportSettings {
        return client.patch("$base/admin/settings") {
            auth()
            jsonBody(
                buildJsonObject {
                    // These six fields, together with cashEnabled and cashMax below, are written
                    // on every update whether or not they changed.
                    put("phone", settings.phone)
                    put("whatsapp", settings.whatsapp)
                    put("openTime", settings.openTime)
                    put("closeTime", settings.closeTime)
                    put("orderOpen", settings.orderOpen)
                    put("orderClose", settings.orderClose)
                    // Optional settings are only sent when set
                    settings.deliveryCutPct?.let { put("deliveryCutPct", it) }
                    settings.pharmacyFee?.let { put("pharmacyFee", it) }
                    settings.pharmacyMin?.let { put("pharmacyMin", it) }
                    settings.photoRequired?.let { put("photoRequired", it) }
                    put("cashEnabled", settings.cashEnabled)
                    put("cashMax", settings.cashMax)
                },
            )
        }.checked().body()
    }

    // Asks the server to regenerate an order's delivery code.
    suspend fun resetDeliveryCode(id: Long): Order =
        client.patch("$base/admin/orders/$id") {
            // resetDeliveryCode, forceDeliver and updateOrder share this PATCH URL, and each sends
            // only its own key.
            auth()
            jsonBody(buildJsonObject { put("resetCode", true) })
        }.checked().body()

    // Asks the server to force an order to delivered.
    suspend fun forceDeliver(id: Long): Order =
        client.patch("$base/admin/orders/$id") {
            auth()
            jsonBody(buildJsonObject { put("forceDeliver", true) })
        }.checked().body()

    // ---- pedidos (admin) ----
    suspend fun adminOrders(status: String?): List<Order> =
        client.get("$base/admin/orders") {
            auth()
            // The status filter is added only when non-null.
            status?.let { parameter("status", it) }
        }.checked().body()

    /** Actualización parcial del pedido: estado y/o domiciliario. [clearDriver]=true lo quita. */
    suspend fun updateOrder(id: Long, status: String? = null, driverId: Long? = null,
                            clearDriver: Boolean = false): Order {
        // The body holds only what was asked for. driverId becomes an explicit null when
        // clearDriver is set, which wins over a given id; otherwise it is the id, or absent. E.g.
        // status null with driverId 5 gives {"driverId":5}, and no arguments give {}.
        val body = buildJsonObject {
            status?.let { put("status", it) }
            when { clearDriver -> put("driverId", JsonNull); driverId != null -> put("driverId", driverId) }
        }
        return client.patch("$base/admin/orders/$id") {
            auth(); jsonBody(body)
        }.checked().body()
    }

    suspend fun cancelOrder(id: Long, reason: String, note: String): Order =
        client.post("$base/admin/orders/$id/cancel") {
            auth()
            jsonBody(buildJsonObject {
                put("reason", reason)
                // Follows the same note rule as storeRejectRx: a blank note is left out and any
                // other note is trimmed.
                if (!note.isBlank()) put("note", note.trim())
            })
        }.checked().body()
}
