package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** SombaApi's plumbing against the stand-in server: headers, error replies, the 401 hook, no network. */
@RunWith(AndroidJUnit4::class)
class SombaApiTest {
    @get:Rule val standIn = StandIn()

    /**
     * Counts calls of onSessionExpired; JUnit builds a new instance for each test, so it starts at
     * 0 every time.
     */
    private var expired = 0

    // StandIn clears the session and act-as headers before each test; the hook is this test's own.
    @After fun forgetTheHook() { SombaApi.onSessionExpired = null }

    /**
     * Returns what the call threw; a call that succeeds fails the test through error().
     */
    private fun failure(call: suspend () -> Any?): Throwable =
        runBlocking { runCatching { call() } }.exceptionOrNull() ?: error("the call did not fail")

    @Test fun requestsCarryTheSessionAndTheActAsHeaders() = runBlocking {
        val auth = SombaApi.login(StandIn.ADMIN, "admin1234", "test-device")
        SombaApi.token = auth.token
        assertEquals(auth.user.id, SombaApi.me().id)

        // With no act-as store id, the admin's store call is refused with this message; setting
        // the id then opens that store.
        assertEquals("Choisissez le magasin à ouvrir.", failure { SombaApi.storeOverview() }.userMessage())
        SombaApi.actAsStoreId = "pharma-gombe"
        assertEquals("pharma-gombe", SombaApi.storeOverview().store.id)

        assertEquals("Choisissez le livreur à ouvrir.", failure { SombaApi.driverOrders() }.userMessage())
        SombaApi.actAsDriverId = synchronized(standIn.state) { standIn.state.accountByPhone(StandIn.DRIVER)!!.id }
        SombaApi.driverOrders()
        Unit
    }

    @Test fun anErrorReplyBecomesAnApiExceptionWithTheServersMessage() {
        SombaApi.onSessionExpired = { expired++ }
        val e = failure { SombaApi.login(StandIn.ADMIN, "wrong", "test-device") }
        assertTrue(e is ApiException)
        assertEquals("Numéro ou mot de passe incorrect.", e.userMessage())
        // A 401 while signed out is only an error: there is no session to expire.
        assertEquals(0, expired)
    }

    @Test fun a401WhileSignedInEndsTheSessionOnce() {
        SombaApi.token = "no-longer-valid"
        SombaApi.onSessionExpired = { expired++ }
        assertTrue(failure { SombaApi.me() } is ApiException)
        assertEquals(1, expired)
        assertNull(SombaApi.token)
        // The first 401 cleared the token, so this 401 comes while signed out and the hook count
        // stays at 1.
        failure { SombaApi.me() }
        assertEquals(1, expired)
    }

    @Test fun noServerGivesTheNoConnectionMessage() {
        // With the server stopped, nothing answers at the backend address, so the call cannot
        // connect.
        standIn.server.stop()
        assertTrue(failure { SombaApi.cities() }.userMessage().startsWith("Pas de connexion"))
    }
}
