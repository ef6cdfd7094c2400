package app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.BuildConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Prefs
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.stubs.StandInServer
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.rules.ExternalResource

/**
 * The stand-in backend (stubs/) for a test: starts it in-process at the host:port of BuildConfig.API_BASE_URL with
 * fresh state seeded from stubs/seed.json before each test, and stops it after. It must be up before the activity
 * starts, so chain it outside the compose rule:
 *
 * ```
 * private val standIn = StandIn(signedInAs = StandIn.STORE)   // or StandIn() for a signed-out start
 * private val compose = createAndroidComposeRule<MainActivity>()
 * @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)
 * ```
 *
 * `signedInAs` (a seed account's phone) stores that account's session token and user in the app's Prefs before the
 * activity starts, so the app opens signed in. `standIn.state` is the server's live state, for arranging a case
 * (e.g. a setting) before the screen is used: `synchronized(standIn.state) { … }`. [placeOrder] places an order of the
 * seed customer through the stand-in's own calls and moves it on to a given status. What must be there before the
 * activity starts goes in `arrange`, e.g. `StandIn(StandIn.DRIVER) { placeOrder(until = SombaConfig.READY) }`.
 * Seed accounts (phone / password): [ADMIN] admin1234 (super admin), [STORE] magasin1234 (Kin Marché),
 * [PHARMACY] pharma1234 (Pharmacie de la Gombe), [DRIVER] livreur1234, [CUSTOMER] client1234.
 */
class StandIn(private val signedInAs: String? = null, private val arrange: StandIn.() -> Unit = {}) : ExternalResource() {
    lateinit var server: StandInServer
        private set
    val state get() = server.state

    override fun before() {
        // SombaApi outlives a test: no session or act-as header of the last test is carried into this one.
        SombaApi.token = null
        SombaApi.actAsStoreId = null
        SombaApi.actAsDriverId = null
        // Lifecycle keeps the first Application in a static factory, but each test has its own: an AndroidViewModel
        // would get the last test's Application (and its Prefs) without this.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        server = StandInServer.startAt(BuildConfig.API_BASE_URL)
        signedInAs?.let { signIn(it) }
        arrange()
    }

    override fun after() = server.stop()

    /** Puts a fresh session of the seed account with this phone into the app's Prefs (before the activity starts). */
    fun signIn(phone: String) {
        val s = server.state
        val (token, user) = synchronized(s) {
            val acc = s.accountByPhone(phone) ?: error("No seed account with phone $phone")
            s.newSession(acc) to s.user(acc)
        }
        val prefs = Prefs(ApplicationProvider.getApplicationContext())
        prefs.token = token
        prefs.user = user
    }

    /** Session token of the seed account with this phone (for [call]). */
    fun sessionOf(phone: String): String = synchronized(state) { state.newSession(state.accountByPhone(phone)!!) }

    /** One call to the stand-in, as the app makes it; returns the JSON reply, fails on a refusal. */
    fun call(method: String, path: String, token: String? = null, body: String? = null): JsonElement {
        val request = HttpRequest.newBuilder(URI(BuildConfig.API_BASE_URL.trimEnd('/') + path))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
        token?.let { request.header("X-Session-Token", it) }
        val reply = http.send(request.build(), HttpResponse.BodyHandlers.ofString())
        check(reply.statusCode() < 400) { "$method $path: ${reply.statusCode()} ${reply.body()}" }
        return Json.parseToJsonElement(reply.body())
    }

    /**
     * Places an order of the seed customer (Gombe, [payment]) at [storeId] and moves it on to [until]: "Reçue",
     * "En préparation", "Prête", "Motard en route" (accepted by the seed driver and handed over) or "Livrée" (with
     * the customer's code). Returns the order as the customer sees it (its id, number and deliveryCode).
     */
    fun placeOrder(
        storeId: String = "kin-marche", items: Map<String, Int> = mapOf("riz-5kg" to 2),
        payment: String = "M-Pesa", until: String = SombaConfig.RECEIVED,
    ): JsonObject {
        val lines = items.entries.joinToString(",") { """{"productId":"${it.key}","quantity":${it.value}}""" }
        val order = call("POST", "/orders", sessionOf(CUSTOMER), """{"deviceId":"test","storeId":"$storeId","customerName":"Marie Mbuyi",
            "phone":"$CUSTOMER","commune":"Gombe","address":"12 avenue des Palmiers","landmark":"","paymentMethod":"$payment",
            "items":[$lines]}""").jsonObject
        val id = order["id"]!!.jsonPrimitive.content
        val store = sessionOf(if (storeId == "pharma-gombe") PHARMACY else STORE)
        val driver = sessionOf(DRIVER)
        val step = SombaConfig.STATUSES.indexOf(until)
        if (step >= 1) call("PATCH", "/store/orders/$id", store, """{"status":"${SombaConfig.PREPARING}"}""")
        if (step >= 2) call("PATCH", "/store/orders/$id", store, """{"status":"${SombaConfig.READY}"}""")
        if (step >= 3) call("POST", "/driver/orders/$id/accept", driver)
        if (step >= 3) call("POST", "/store/orders/$id/pickup", store, """{"number":"ST-$id"}""")
        if (step >= 4) call("PATCH", "/driver/orders/$id", driver, """{"status":"${SombaConfig.DELIVERED}","code":"${order["deliveryCode"]!!.jsonPrimitive.content}"}""")
        return order
    }

    companion object {
        private val http: HttpClient by lazy { HttpClient.newHttpClient() }
        const val ADMIN = "0810000001"
        const val STORE = "0820000002"
        const val PHARMACY = "0820000005"
        const val DRIVER = "0830000003"
        const val CUSTOMER = "0840000004"
    }
}
