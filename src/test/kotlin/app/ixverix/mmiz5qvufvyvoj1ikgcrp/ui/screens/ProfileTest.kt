package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// At a width of 360dp a focused text field in an AlertDialog keeps Robolectric laying out: the delete dialog's
// password field needs the narrower default width.
@Config(qualifiers = "w320dp-h640dp")
@RunWith(AndroidJUnit4::class)
class ProfileTest : CustomerTest(StandIn.CUSTOMER) {
    /**
     * Null once the account is deleted.
     */
    private val account get() = synchronized(standIn.state) { standIn.state.accountByPhone(StandIn.CUSTOMER) }

    @Test fun changesThePassword() {
        tab("Compte")
        click("Changer le mot de passe")
        type("Mot de passe actuel", "client1234")
        type("Nouveau mot de passe", "nouveau99")
        type("Confirmer le nouveau mot de passe", "nouveau99")
        click(hasText("Enregistrer le mot de passe") and hasClickAction())
        until { synchronized(standIn.state) { standIn.state.checkPassword(account!!, "nouveau99") } }
        until { !has(hasText("Enregistrer le mot de passe")) }
    }

    @Test fun deletesTheAccountAndItsPushToken() {
        // Waits until the start has registered a token, so its removal below is proven.
        until { synchronized(standIn.state) { standIn.state.pushTokens.isNotEmpty() } }
        tab("Compte")
        click("Supprimer mon compte")
        type("Votre mot de passe", "client1234")
        click("Supprimer définitivement")
        waitFor("Pas encore de compte ?")
        assertNull(account)
        assertNull(vm.user)
        // Deleting the account removes the push token too.
        assertTrue(synchronized(standIn.state) { standIn.state.pushTokens.isEmpty() })
        // The next account to sign in on this phone doesn't get the dialog.
        type("Numéro de téléphone", StandIn.ADMIN)
        type("Mot de passe", "admin1234")
        click(hasText("Se connecter") and hasClickAction())
        waitFor("Changer d'espace")
        assertFalse(has(hasText("Supprimer le compte")))
    }

    @Test fun newTermsMustBeAcceptedToGoOn() {
        // A terms version one past the stored one, so the app asks again.
        val version = synchronized(standIn.state) { standIn.state.legal.version + 1 }
        synchronized(standIn.state) { standIn.state.legal = standIn.state.legal.copy(version = version) }
        tab("Compte")
        click("Conditions d'utilisation")
        waitFor("Nos conditions ont changé")
        click("J'ai lu et j'accepte")
        click(hasText("Accepter et continuer") and hasClickAction())
        until { !has(hasText("Nos conditions ont changé")) }
        // Accepting stores the new version on the account.
        assertEquals(version, account?.termsVersion)
    }

    @Test fun supportAndContactOpenFromTheAccount() {
        tab("Compte")
        click("Nous joindre")
        waitFor("Écrire sur WhatsApp")
        // Back closes the support screen and returns to the account.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("Contact et réseaux")
        waitFor("080 00 00 000")
        waitFor("contact@somba.example")
    }
}
