package app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing

import androidx.test.core.app.ApplicationProvider
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.BuildConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Prefs
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.stubs.StandInServer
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
 * (e.g. an order in a given status) before the screen is used: `synchronized(standIn.state) { … }`.
 * Seed accounts (phone / password): [ADMIN] admin1234 (super admin), [STORE] magasin1234 (Kin Marché),
 * [PHARMACY] pharma1234 (Pharmacie de la Gombe), [DRIVER] livreur1234, [CUSTOMER] client1234.
 */
class StandIn(private val signedInAs: String? = null) : ExternalResource() {
    lateinit var server: StandInServer
        private set
    val state get() = server.state

    override fun before() {
        // SombaApi outlives a test: no session or act-as header of the last test is carried into this one.
        SombaApi.token = null
        SombaApi.actAsStoreId = null
        SombaApi.actAsDriverId = null
        server = StandInServer.startAt(BuildConfig.API_BASE_URL)
        signedInAs?.let { signIn(it) }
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

    companion object {
        const val ADMIN = "0810000001"
        const val STORE = "0820000002"
        const val PHARMACY = "0820000005"
        const val DRIVER = "0830000003"
        const val CUSTOMER = "0840000004"
    }
}
