package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.MainActivity
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.StandIn
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.answerPhotoPicker
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The admin space's editors and sub-screens, from the app's start. */
@RunWith(AndroidJUnit4::class)
class AdminEditorsTest {
    /**
     * Display number of an order left at its first status, set by the setup block and looked up on
     * screen by the flow test.
     */
    private lateinit var received: String
    /**
     * Display number of the delivered order that setup claims; the claims test opens it by this
     * text.
     */
    private lateinit var claimed: String

    private val standIn = StandIn(StandIn.ADMIN) {
        // placeOrder returns the order as a JSON object, and its number field holds the text the
        // order lists show.
        received = placeOrder()["number"]!!.jsonPrimitive.content
        val delivered = placeOrder(until = SombaConfig.DELIVERED)
        claimed = delivered["number"]!!.jsonPrimitive.content
        // The claim is posted with the customer's session on the delivered order's id, which
        // leaves exactly one claim for the claims test's single() lookups.
        call("POST", "/orders/${delivered["id"]!!.jsonPrimitive.content}/claim", sessionOf(StandIn.CUSTOMER), """{"issues":["Sac ouvert"],"items":[],"photos":[],"comment":"Il manque du riz"}""")
        // A city admin of Lubumbashi proposes a promo code and a store, which wait for the super admin.
        call("POST", "/admin/admins", sessionOf(StandIn.ADMIN), """{"name":"Paul Ville","phone":"0811111111","email":"","cityIds":["lubumbashi"],"password":"ville1234"}""")
        // Opens a session with the phone the account was just created with, so the promo and store
        // below are made by the city admin and not by the super admin.
        val city = sessionOf("0811111111")
        call("POST", "/admin/promos", city, """{"code":"KATANGA5","storeId":"shop-katanga","kind":"percent","value":5,"startsAt":0,"endsAt":4102444800000}""")
        call("POST", "/admin/stores", city, """{"name":"Épicerie Kenya","tagline":"","commune":"Kenya","deliveryMinutes":30,"logoUrl":null,"active":true,"cityId":"lubumbashi"}""")
        // More actions than one page of the log holds.
        repeat(31) { call("PATCH", "/admin/products/pain", sessionOf(StandIn.ADMIN), """{"inStock":${it % 2 == 1}}""") }
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * The same locked read as in the other tests, with State named in full because it is not
     * imported.
     */
    private fun <T> state(read: app.ixverix.mmiz5qvufvyvoj1ikgcrp.stubs.State.() -> T): T = synchronized(standIn.state) { standIn.state.read() }
    /**
     * Opens the settings screen by its content description, then one of its links by text.
     */
    private fun settings(link: String) {
        compose.clickDescribed("Réglages")
        compose.click(link)
    }

    @Test fun adCreatedWithPhotoThenPaidSuspendedPushedSharedAndDeleted() {
        compose.openAdminSpace()
        compose.click("Pub")
        compose.click("Ajouter")
        compose.click("Notification sponsorisée")
        compose.type("Nom de l'annonceur", "Vodacom")
        compose.type("Texte", "Forfaits doublés ce mois-ci")
        compose.click("Choisir une photo")
        compose.answerPhotoPicker()
        compose.waitFor("Changer la photo")
        compose.click("Enregistrer")
        compose.click("Vodacom")
        // Exactly one ad from that advertiser must exist, and a set image URL shows the picked
        // photo was stored; its id is kept for the checks that follow.
        val id = state { ads.values.single { it.advertiserName == "Vodacom" } }.also { assertNotNull(it.imageUrl) }.id
        compose.clickDescribed("Payée")
        compose.until { state { ads[id]!!.paid } }
        compose.click("Envoyer la notification")
        compose.clickInDialog("Envoyer")
        // Waits for the push time to be recorded after the dialog's send is confirmed.
        compose.until { state { ads[id]!!.pushSentAt } != null }
        compose.clickDescribed("Suspendue")
        compose.until { state { ads[id]!!.suspended } }
        compose.click("Partager le rapport")
        // Robolectric records the started activity instead of launching it, so a non-null one
        // shows the share went out as an intent.
        assertNotNull(shadowOf(compose.activity).nextStartedActivity)
        compose.click("Supprimer la campagne")
        compose.clickInDialog("Supprimer")
        // A null lookup by id shows the campaign was removed, not just suspended.
        compose.until { state { ads[id] } == null }
        compose.waitFor("Campagnes")
    }

    @Test fun adPricesSaved() {
        compose.openAdminSpace()
        compose.click("Pub")
        compose.click("Tarifs")
        compose.click("Bannière Accueil")
        compose.type("Prix par semaine", "75")
        compose.clickInDialog("OK")
        // The price is compared as a Long, hence 75L; the 75 typed in the dialog must reach the
        // banner's weekly price.
        compose.until { state { adPrices.banner.week } == 75L }
    }

    @Test fun promoCreatedSuspendedAndDeleted() {
        compose.openAdminSpace()
        compose.click("Pub")
        compose.click("Codes promo")
        compose.click("Ajouter")
        compose.type("Code", "ETE25")
        compose.click("Kin Marché")
        compose.type("Pourcentage (%)", "15")
        compose.click("Enregistrer")
        compose.click("ETE25")
        // The id is kept so the suspend and delete checks follow this one promo.
        val id = state { promos.values.single { it.code == "ETE25" }.id }
        compose.click("Suspendre")
        compose.until { state { promos[id]!!.suspended } }
        compose.click("Supprimer")
        compose.clickInDialog("Supprimer")
        compose.until { state { promos[id] } == null }
    }

    @Test fun productRefusedWithoutANameThenCreatedWithPhotoAndDeleted() {
        compose.openAdminSpace()
        compose.click("Produits")
        compose.click("Ajouter")
        compose.click("Kin Marché")
        compose.type("Prix (FC)", "3500")
        compose.click("Boissons")
        // Store, price and category are set but the name is still empty, so saving must be blocked
        // before the name is typed.
        compose.onNodeWithText("Enregistrer").assertIsNotEnabled()
        compose.type("Nom", "Jus d'ananas")
        compose.click("Choisir une photo")
        compose.answerPhotoPicker()
        compose.waitFor("Changer la photo")
        compose.click("Enregistrer")
        compose.until { state { products.values.any { it.name == "Jus d'ananas" } } }
        val product = state { products.values.single { it.name == "Jus d'ananas" } }
        // The 3500 typed must be stored as that number, and the picked photo must leave a URL.
        assertEquals(3500, product.price)
        assertNotNull(product.photoUrl)
        compose.click("Jus d'ananas", substring = true)
        compose.click("Supprimer le produit")
        compose.clickInDialog("Supprimer")
        compose.until { state { products[product.id] } == null }
    }

    @Test fun storeAccountsCreatedSwitchedAndResetThenTheStoreSaved() {
        compose.openAdminSpace()
        compose.click("Magasins")
        compose.click("Kin Marché", substring = true)
        compose.waitFor("Caisse Kin Marché")
        // Switching the existing till account off is checked in state before a new account is
        // added.
        compose.clickDescribed("Compte Caisse Kin Marché")
        compose.until { !state { accounts.values.single { it.name == "Caisse Kin Marché" }.active } }
        compose.click("Ajouter un compte")
        compose.type("Nom complet", "Aline Caisse")
        compose.type("Téléphone (pour se connecter)", "0822222222")
        compose.click("Enregistrer")
        // The save shows the new account's password; Terminé closes that panel, and the account is
        // then listed.
        compose.waitFor("Mot de passe :", substring = true)
        compose.click("Terminé")
        compose.waitFor("Aline Caisse")
        compose.click("Aline Caisse")
        // A password reset shows the same password panel again.
        compose.click("Nouveau mot de passe")
        compose.waitFor("Mot de passe :", substring = true)
        compose.click("Terminé")
        compose.clickDescribed("Retour")
        // Back from the account editor returns to the store editor, whose tagline is then saved.
        compose.type("Accroche", "Tout le marché chez vous")
        compose.click("Enregistrer")
        compose.until { state { stores["kin-marche"]!!.tagline } == "Tout le marché chez vous" }
    }

    @Test fun driverCreatedWithHisPasswordThenUpdated() {
        compose.openAdminSpace()
        compose.click("Livreurs")
        compose.click("Ajouter")
        compose.type("Nom complet", "Pierre Moto")
        compose.type("Téléphone (pour se connecter)", "0833333333")
        compose.click("Enregistrer")
        compose.waitFor("Pierre Moto est enregistré")
        compose.click("Terminé")
        compose.waitFor("Pierre Moto")
        compose.click("Pierre Moto")
        compose.type("Plaque", "KN-9999-ZZ")
        compose.click("Enregistrer")
        // The driver is found by name, and the plate typed in the second edit must be stored on
        // him.
        compose.until { state { drivers.single { it.name == "Pierre Moto" }.plate } == "KN-9999-ZZ" }
    }

    @Test fun approvalsApprovedAndRefusedWithAReason() {
        compose.openAdminSpace()
        // Two items wait for approval: the promo code and the store the city admin made in setup.
        compose.click("2 à valider")
        compose.waitFor("KATANGA5")
        compose.click("Valider")
        compose.until { state { promos.values.single { it.code == "KATANGA5" }.approval } == "" }
        // The approved code leaves the queue; the store is left.
        compose.until { compose.onAllNodes(shown("KATANGA5")).fetchSemanticsNodes().isEmpty() }
        // Only the store is left in the queue, so this Refuser acts on it and asks for a reason.
        compose.click("Refuser")
        compose.type("Motif (vu par l'administrateur)", "Photo du magasin manquante")
        compose.clickInDialog("Refuser")
        compose.until { state { stores.values.single { it.name == "Épicerie Kenya" }.approval } == "refused" }
        // The refused store leaves the queue once it is reloaded; then the refused ones are asked for.
        compose.until { compose.onAllNodes(shown("Épicerie Kenya")).fetchSemanticsNodes().isEmpty() }
        compose.clickDescribed("Afficher les refusées")
        // The reason typed above is shown on the refused store.
        compose.waitFor("Refusé : Photo du magasin manquante")
    }

    @Test fun adminAccountCreatedSwitchedResetAndDeleted() {
        compose.openAdminSpace()
        settings("Administrateurs")
        compose.clickDescribed("Ajouter un administrateur")
        compose.type("Nom complet", "Alain Exemple")
        compose.type("Téléphone (pour se connecter)", "0814444444")
        compose.click("Kinshasa")
        compose.click("Enregistrer")
        compose.waitFor("Envoyer par WhatsApp")
        compose.click("Terminé")
        compose.waitFor("Alain Exemple")
        val id = state { accounts.values.single { it.name == "Alain Exemple" }.id }
        compose.clickDescribed("Compte Alain Exemple")
        compose.until { !state { accounts[id]!!.active } }
        compose.click("Alain Exemple")
        compose.click("Nouveau mot de passe")
        compose.waitFor("Envoyer par WhatsApp")
        compose.click("Terminé")
        compose.click("Supprimer cet administrateur")
        compose.clickInDialog("Supprimer")
        compose.until { state { accounts[id] } == null }
    }

    @Test fun actionLogFilteredAndPagedBack() {
        compose.openAdminSpace()
        settings("Journal des actions")
        // The newest page holds the stock changes; the promo made earlier in setup appears only
        // after paging back.
        compose.waitFor("Stock de Pain", substring = true)
        compose.waitFor("Actions plus anciennes")
        compose.click("Actions plus anciennes")
        compose.waitFor("Code promo créé : KATANGA5")
        // Filtering by the city admin keeps that admin's store creation and drops the super
        // admin's stock changes.
        compose.click("Paul Ville")
        compose.waitFor("Magasin créé : Épicerie Kenya")
        compose.onNodeWithText("Stock de Pain", substring = true).assertDoesNotExist()
        // With the Kinshasa filter added, none of the listed actions match, so the empty message
        // shows.
        compose.click("Kinshasa")
        compose.waitFor("Aucune action pour ce filtre.")
    }

    @Test fun citiesAddedEditedAndDeleted() {
        compose.openAdminSpace()
        settings("Villes")
        compose.clickDescribed("Ajouter une ville")
        compose.type("Nom de la ville", "Goma")
        compose.type("Frais de livraison (FC)", "9000")
        compose.type("Commande minimum (FC)", "20000")
        // Two communes on separate lines become a two-item list in the same order.
        compose.type("Une commune par ligne", "Himbi\nKatindo")
        compose.click("Enregistrer")
        compose.until { state { cities.values.any { it.name == "Goma" } } }
        assertEquals(listOf("Himbi", "Katindo"), state { cities.values.single { it.name == "Goma" }.communes })
        compose.click("Goma")
        compose.type("Frais de livraison (FC)", "11000")
        compose.click("Enregistrer")
        // The second save edits the same city and moves its fee from 9000 to 11000.
        compose.until { state { cities.values.single { it.name == "Goma" }.deliveryFee } == 11000 }
        compose.click("Goma")
        compose.click("Supprimer la ville")
        compose.clickInDialog("Supprimer")
        // Checked by name with none(), since the new city's id is never read.
        compose.until { state { cities.values.none { it.name == "Goma" } } }
    }

    @Test fun pharmacyAvailabilitySwitchedOffForAllThenForOnePharmacy() {
        compose.openAdminSpace()
        settings("Vérifier la disponibilité")
        compose.waitFor("Pharmacie de la Gombe")
        // The first switch turns checking off for every partner; the second turns off one
        // pharmacy, stored as false under its id in availPartners.
        compose.clickDescribed("Vérifier la disponibilité")
        compose.until { !state { support.availEnabled } }
        compose.clickDescribed("Partenaire Pharmacie de la Gombe")
        compose.until { state { availPartners["pharma-gombe"] } == false }
    }

    @Test fun settingsSupportBagPhotoAndCashSaved() {
        compose.openAdminSpace()
        compose.clickDescribed("Réglages")
        compose.type("Numéro du service client", "0815555555")
        compose.click("Enregistrer")
        compose.until { state { support.phone } == "0815555555" }
        compose.clickDescribed("Photo du sac obligatoire")
        // The phone needs the save button, but each switch is checked in state right after its
        // tap, with no save pressed.
        compose.until { state { support.photoRequired } == true }
        compose.clickDescribed("Cash à la livraison")
        compose.until { !state { support.cashEnabled } }
    }

    @Test fun flowTestAssignsADriverThenMovesTheOrderOn() {
        compose.openAdminSpace()
        compose.waitFor("Test du circuit")
        compose.click("Test du circuit")
        compose.waitFor(received)
        compose.click("Jean Motard")
        // Picking a driver must set the order's driver before the status button is used.
        compose.until { state { orders.values.single { it.displayNumber == received }.driver } != null }
        // The button's label is built from the same status constant that the state is checked
        // against.
        compose.click("Passer en « ${SombaConfig.PREPARING} »")
        compose.until { state { orders.values.single { it.displayNumber == received }.status } == SombaConfig.PREPARING }
    }

    @Test fun claimTakenOverResolvedReopenedRefusedAndSummarySent() {
        compose.openAdminSpace()
        compose.waitFor("Avis et réclamations")
        compose.click("Avis et réclamations")
        compose.click(claimed, substring = true)
        // Re-reads the single claim on each call, so every until sees the current state.
        fun claim() = state { claims.values.single() }
        compose.click("Prendre en charge")
        compose.until { claim().processingAt != null }
        compose.click("Marquer comme traitée")
        // Marking the claim as treated without a refund means first shows a prompt; the amount and
        // method are then filled in and the button is pressed again.
        compose.waitFor("Choisissez le moyen du remboursement")
        compose.type("Montant", "5000")
        compose.click("M-Pesa")
        compose.click("Marquer comme traitée")
        compose.until { claim().status == "resolved" && claim().amount == 5000 && claim().method == "M-Pesa" }
        compose.click("Remettre à traiter")
        // Reopening sets the claim back to open before it is refused.
        compose.until { claim().status == "open" }
        compose.click("Refuser la réclamation")
        // A refusal closes the claim as resolved with the no-solution value, not with a status of
        // its own.
        compose.until { claim().status == "resolved" && claim().solution == SombaConfig.SOLUTION_NONE }
        compose.click("Envoyer le récapitulatif par SMS")
        // The summary goes out as an intent whose data URI uses the sms scheme.
        assertTrue(shadowOf(compose.activity).nextStartedActivity.data.toString().startsWith("sms"))
    }
}
