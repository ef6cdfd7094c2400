package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountTest : CustomerTest() {
    /**
     * The clickable button only, not another node with the same text.
     */
    private val signIn = hasText("Se connecter") and hasClickAction()

    @Test fun signUpKeptWhileTheTermsAreReadThenSignOutWithThePushToken() {
        tab("Compte")
        click("Pas encore de compte ?")
        type("Nom complet", "Mireille Kabila")
        type("Numéro de téléphone", "0850000009")
        // The terms read from the form and closed: the name and phone are still there, in the sign-up form.
        click("Conditions d'utilisation")
        waitFor("vous acceptez que vos commandes")
        // The system back press closes the terms. The next typing then proves the sign-up form
        // kept its fields, as it fills only the password fields.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        type("Mot de passe", "secret12")
        type("Confirmer le mot de passe", "secret12")
        click("Créer mon compte")
        // The account header shows the role and the phone's start once signed in.
        waitFor("Client · 085")
        assertEquals("Mireille Kabila", synchronized(standIn.state) { standIn.state.accountByPhone("0850000009")?.name })
        // The token is registered after sign-in, so the test waits for it. The first item of each
        // pushTokens value is the user id.
        until { synchronized(standIn.state) { vm.user!!.id in standIn.state.pushTokens.values.map { it.first } } }
        click("Se déconnecter")
        waitFor("Pas encore de compte ?")
        assertNull(vm.user)
        until { synchronized(standIn.state) { standIn.state.pushTokens.isEmpty() } }
    }

    @Test fun aWrongPasswordIsRefusedThenTheRightOneSignsInAndRegistersThePushToken() {
        tab("Compte")
        type("Numéro de téléphone", "0840000004")
        type("Mot de passe", "mauvais")
        click(signIn)
        // The refused password leaves the user signed out, and the same form is reused for the
        // second try.
        waitFor("Numéro ou mot de passe incorrect.")
        assertNull(vm.user)
        type("Mot de passe", "client1234")
        click(signIn)
        waitFor("Client · 084")
        val id = vm.user!!.id
        until { synchronized(standIn.state) { id in standIn.state.pushTokens.values.map { it.first } } }
    }
}
