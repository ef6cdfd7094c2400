package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.MainActivity
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.StandIn
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** The admin space from the app's start: its sections and the screens they open. */
@RunWith(AndroidJUnit4::class)
class AdminSpaceTest {
    /**
     * Display number of the fresh order; it must be absent from the blocked tab, and it is later
     * assigned and cancelled.
     */
    private lateinit var received: String
    private lateinit var claimed: String
    /**
     * Display numbers of the two blocked orders, in the order they were placed.
     */
    private val blocked = mutableListOf<String>()

    private val standIn = StandIn(StandIn.ADMIN) {
        received = placeOrder()["number"]!!.jsonPrimitive.content
        // Two orders on the way whose code is refused until the delivery is blocked.
        repeat(2) {
            val o = placeOrder(until = SombaConfig.ON_THE_WAY)
            blocked += o["number"]!!.jsonPrimitive.content
            // The driver sends a wrong code MAX_CODE_ATTEMPTS times, and runCatching keeps each
            // refused call from ending the setup.
            repeat(SombaConfig.MAX_CODE_ATTEMPTS) {
                runCatching { call("PATCH", "/driver/orders/${o["id"]!!.jsonPrimitive.content}", sessionOf(StandIn.DRIVER), """{"status":"Livrée","code":"x"}""") }
            }
        }
        // A delivered order paid cash, rated low and claimed.
        val delivered = placeOrder(payment = SombaConfig.CASH, until = SombaConfig.DELIVERED)
        val done = delivered["id"]!!.jsonPrimitive.content
        claimed = delivered["number"]!!.jsonPrimitive.content
        // A store rating of 2 gives the review that the reviews test hides and shows again.
        call("POST", "/orders/$done/review", sessionOf(StandIn.CUSTOMER), """{"storeRating":2,"storeComment":"Sac ouvert à l'arrivée"}""")
        call("POST", "/orders/$done/claim", sessionOf(StandIn.CUSTOMER), """{"issues":["Sac ouvert"],"items":[],"photos":[],"comment":"Il manque du riz"}""")
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test fun dashboardByPeriodAndCityThenADriverSettled() {
        compose.openAdminSpace()
        // Four orders in all: the fresh one, the two blocked ones and the delivered one; the
        // Lubumbashi filter then shows none of them.
        compose.waitFor("4 commande(s)")
        compose.click("Lubumbashi")
        compose.waitFor("0 commande(s)")
        compose.click("Toutes les villes")
        compose.click("Tout")
        compose.waitFor("4 commande(s)")
        compose.waitFor("Régler")
        compose.click("Régler")
        compose.clickInDialog("Confirmer")
        // single() requires exactly one driver, whose settlement time must be recorded once the
        // dialog is confirmed.
        compose.until { synchronized(standIn.state) { standIn.state.drivers.single().lastSettlement } != null }
    }

    @Test fun ordersFilteredDetailedChangedAssignedCancelledUnblockedAndDelivered() {
        compose.openAdminSpace()
        compose.click("Commandes")
        compose.click("Bloquées · 2")
        compose.waitFor(blocked[0])
        // The fresh order is not blocked, so the blocked filter must hide it.
        compose.onNodeWithText(received).assertDoesNotExist()
        compose.click(blocked[0])
        compose.click("Débloquer")
        compose.waitFor("Débloquée · Admin Somba", substring = true)
        compose.onNodeWithText("Débloquer").assertDoesNotExist()
        // Back returns to the blocked list, where the second blocked order is still shown.
        Espresso.pressBack()
        compose.click(blocked[1])
        compose.click("Valider la livraison")
        compose.click("Valider")
        compose.waitFor("Livraison validée · Admin Somba", substring = true)
        Espresso.pressBack()

        // Choosing all lists the fresh order again, which the blocked filter had hidden.
        compose.click("Toutes")
        compose.click(received)
        compose.click("Jean Motard")
        compose.waitFor("Livreur : Jean Motard")
        compose.click(SombaConfig.PREPARING)
        compose.until { synchronized(standIn.state) { standIn.state.orders.values.first { it.displayNumber == received }.status } == SombaConfig.PREPARING }
        compose.click("Annuler la commande")
        compose.click("Valider")
        // Cancelling with no reason picked shows a prompt; a reason is chosen and the same button
        // is pressed again.
        compose.waitFor("Précisez le motif")
        compose.click("Client injoignable")
        compose.click("Valider")
        compose.waitFor("Annulée · Admin Somba", substring = true)
    }

    @Test fun productsFilteredByStoreSearchedAndOutOfStock() {
        compose.openAdminSpace()
        compose.click("Produits")
        // The counts come from the seeded catalogue: 12 products in all and 2 for the one store.
        compose.waitFor("12 produits", substring = true)
        compose.click("Shop Katanga")
        compose.waitFor("2 produits", substring = true)
        compose.onNodeWithText("Riz parfumé", substring = true).assertDoesNotExist()
        compose.click("Tous les magasins")
        compose.waitFor("12 produits", substring = true)
        compose.onNode(hasSetTextAction()).performTextInput("riz")
        compose.waitFor("1 produit", substring = true)
        compose.clickDescribed("En stock")
        compose.waitFor("1 produit · 2 en rupture")
    }

    @Test fun storesListedAndOneHidden() {
        compose.openAdminSpace()
        compose.click("Magasins")
        listOf("Kin Marché", "Pharmacie de la Gombe", "Shop Katanga").forEach { compose.waitFor(it) }
        // The switch is found by its description, and hiding the store changes its row to the
        // hidden label.
        compose.clickDescribed("Boutique Shop Katanga")
        compose.waitFor("Masqué aux clients", substring = true)
    }

    @Test fun driversListedLiveMapOpenedAndADriverSwitchedOff() {
        compose.openAdminSpace()
        compose.click("Livreurs")
        compose.waitFor("Carte des livraisons en cours (1)")
        compose.click("Agrandir")
        compose.waitFor("Livraisons en cours")
        compose.waitFor("1 motard(s) en route")
        Espresso.pressBack()
        // The clock moves by frames only, so the message is seen before its snackbar times out.
        compose.mainClock.autoAdvance = false
        compose.clickDescribed("Jean Motard actif")
        // The matcher is built once and queried again on each poll.
        val released = shown("Jean Motard est désactivé. 2 commandes à réattribuer")
        // Each poll advances one frame by hand, because the clock no longer moves on its own.
        compose.until { compose.mainClock.advanceTimeByFrame(); compose.onAllNodes(released).fetchSemanticsNodes().isNotEmpty() }
        // A second later it is still shown: the snackbar stays for seconds, not one frame.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onAllNodes(released).assertCountEquals(1)
        // Restored so the later wait runs with a moving clock again.
        compose.mainClock.autoAdvance = true
        compose.waitFor(hasContentDescription("Jean Motard désactivé"))
    }

    @Test fun claimListedAndAReviewHiddenThenShownAgain() {
        compose.openAdminSpace()
        compose.waitFor("Avis et réclamations")
        compose.click("Avis et réclamations")
        compose.waitFor("Réclamations (1)")
        compose.waitFor(claimed)
        compose.click("Tous les avis")
        compose.click("Masquer cet avis")
        compose.waitFor("MASQUÉ")
        compose.click("Afficher à nouveau")
        compose.waitFor("Masquer cet avis")
        compose.onNodeWithText("MASQUÉ").assertDoesNotExist()
    }

    @Test fun legalTextsCorrectedThenANewVersionPublished() {
        compose.openAdminSpace()
        compose.clickDescribed("Réglages")
        compose.click("Textes légaux")
        compose.waitFor("Version 1")
        // The legal field is found by its text action and current text, then its whole text is
        // replaced.
        compose.onNode(hasSetTextAction() and hasText("Conditions générales", substring = true))
            .performTextReplacement("Conditions d'utilisation, version corrigée pour le test.")
        compose.click("Enregistrer (corrections, même version)")
        // Corrections keep the version number, so only the end of the stored text is checked.
        compose.until { synchronized(standIn.state) { standIn.state.legal.terms }.endsWith("pour le test.") }
        compose.click("Publier la version 2")
        compose.clickInDialog("Publier")
        compose.waitFor("Version 2")
        // Publishing raises the stored version to 2, not only the label.
        assertEquals(2, synchronized(standIn.state) { standIn.state.legal.version })
    }

    @Test fun contactDetailsSaved() {
        compose.openAdminSpace()
        compose.clickDescribed("Réglages")
        compose.click("Contact et réseaux")
        // The phone field is matched by its seeded value, so the replacement hits that field and
        // no other.
        val phone = hasSetTextAction() and hasText("080 00 00 000")
        compose.waitFor(phone)
        compose.onNode(phone).performTextReplacement("081 11 22 333")
        compose.click("Enregistrer")
        // The settings list with its legal-texts link is back once the save is done, and the
        // stored phone is read after that.
        compose.waitFor("Textes légaux")
        assertEquals("081 11 22 333", synchronized(standIn.state) { standIn.state.contact.phone })
    }

    @Test fun adsSectionTabs() {
        compose.openAdminSpace()
        compose.click("Pub")
        // Each tab is checked by one item it lists from the seed.
        compose.waitFor("Kin Marché", substring = true)
        compose.click("Codes promo")
        compose.waitFor("BIENVENUE")
        compose.click("Tarifs")
        compose.waitFor("Bannière Accueil")
        compose.waitFor("Notification sponsorisée")
    }
}
