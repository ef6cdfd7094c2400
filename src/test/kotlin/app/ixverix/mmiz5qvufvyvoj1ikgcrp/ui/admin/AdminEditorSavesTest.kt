package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.MainActivity
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.stubs.State
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** The admin editors' saves that the other admin tests leave out, and a save the server refuses. */
@RunWith(AndroidJUnit4::class)
class AdminEditorSavesTest {
    /**
     * Seeds one city admin limited to a single city, so the second test has an account to widen
     * with another city.
     */
    private val standIn = StandIn(StandIn.ADMIN) {
        call("POST", "/admin/admins", sessionOf(StandIn.ADMIN), """{"name":"Paul Ville","phone":"0811111111","email":"","cityIds":["lubumbashi"],"password":"ville1234"}""")
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Reads the shared state while holding its monitor, so a read does not overlap other code that
     * locks the same object.
     */
    private fun <T> state(read: State.() -> T): T = synchronized(standIn.state) { standIn.state.read() }

    @Test fun storeCreatedThenOneOfItsAccountsRenamed() {
        compose.openAdminSpace()
        compose.click("Magasins")
        compose.click("Ajouter")
        compose.type("Nom du magasin", "Marché de la Gombe")
        compose.click("Gombe")
        compose.click("Enregistrer")
        // The check ties name, commune and city together, so a store saved without the picked
        // commune would never match.
        compose.until { state { stores.values.any { it.name == "Marché de la Gombe" && it.commune == "Gombe" && it.cityId == "kinshasa" } } }
        compose.click("Kin Marché", substring = true)
        compose.click("Caisse Kin Marché")
        compose.type("Nom complet", "Caisse centrale")
        compose.click("Enregistrer")
        compose.until { state { accounts.values.any { it.name == "Caisse centrale" && it.storeId == "kin-marche" } } }
        compose.waitFor("Caisse centrale")
    }

    @Test fun adminAccountGivenAnotherCityThenACityClosed() {
        compose.openAdminSpace()
        compose.clickDescribed("Réglages")
        compose.click("Administrateurs")
        compose.click("Paul Ville")
        compose.click("Kinshasa")
        compose.click("Enregistrer")
        // Compared as a list, so order counts: the added city must come after the one seeded in
        // setup.
        compose.until { state { accounts.values.single { it.name == "Paul Ville" }.cityIds } == listOf("lubumbashi", "kinshasa") }
        // The saved editor closes itself; then back leaves the list.
        compose.until { compose.onAllNodes(shown("Modifier l'administrateur")).fetchSemanticsNodes().isEmpty() }
        compose.clickDescribed("Retour")
        compose.click("Villes")
        compose.click("Lubumbashi")
        compose.clickDescribed("Ouverte aux clients")
        compose.click("Enregistrer")
        compose.until { !state { cities.getValue("lubumbashi").active } }
        compose.waitFor("Fermée")
    }

    @Test fun driverWithAPhoneInUseRefusedWithTheServersReason() {
        compose.openAdminSpace()
        compose.click("Livreurs")
        compose.click("Ajouter")
        compose.type("Nom complet", "Pierre Moto")
        compose.type("Téléphone (pour se connecter)", "0830000003")
        compose.click("Enregistrer")
        compose.waitFor("Ce numéro est déjà utilisé par Jean Motard.")
        // The driver count must stay at one, which shows the refused save added no driver.
        assertEquals(1, state { drivers.size })
    }
}
