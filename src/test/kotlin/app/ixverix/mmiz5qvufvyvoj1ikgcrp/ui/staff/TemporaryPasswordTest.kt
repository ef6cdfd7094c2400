/*
 * Runs once per subclass, for the driver and the store seed accounts. The arrange step flags the
 * account as having to change its password before the space opens. The test then fills the change
 * form with that account's temporary password and a new one, and waits until the server clears the
 * flag.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.StandIn
import org.junit.Test
import org.junit.runner.RunWith

/** A staff account signs in with a temporary password, then changes it from its space's banner. */
abstract class TemporaryPasswordTest(private val phone: String, private val password: String) :
    StaffTest(phone, { synchronized(state) { state.accountByPhone(phone)!!.mustChangePassword = true } }) {

    @Test fun theTemporaryPasswordIsChanged() {
        press("Changer")
        type("Mot de passe provisoire", password)
        type("Nouveau mot de passe", "nouveau123")
        type("Confirmer le nouveau mot de passe", "nouveau123")
        press("Enregistrer le mot de passe")
        until { synchronized(standIn.state) { !standIn.state.accountByPhone(phone)!!.mustChangePassword } }
    }
}

@RunWith(AndroidJUnit4::class)
class DriverTemporaryPasswordTest : TemporaryPasswordTest(StandIn.DRIVER, "livreur1234")

@RunWith(AndroidJUnit4::class)
class StoreTemporaryPasswordTest : TemporaryPasswordTest(StandIn.STORE, "magasin1234")
