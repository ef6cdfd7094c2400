package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import android.content.pm.PackageManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.StandIn
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.answerPhotoPicker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Presses [button] and answers the photo picker it opens with a small JPEG. */
fun CustomerTest.photo(button: String) {
    // Reports no camera, so the press leads to the photo picker, which answerPhotoPicker then
    // answers.
    shadowOf(compose.activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
    click(button)
    compose.answerPhotoPicker()
}

@RunWith(AndroidJUnit4::class)
class PharmacyTest : CustomerTest(StandIn.CUSTOMER) {
    private val state get() = standIn.state

    /** Asks the pharmacies for Amoxicilline from Home, then the seed pharmacy answers with [reply] (JSON). */
    private fun askThenReply(reply: String) {
        started()
        click("Vérifier la disponibilité")
        type("Nom du médicament", "Amoxicilline")
        click("Demander aux pharmacies")
        waitFor("En attente")
        // Exactly one request with one reply slot is expected. single() fails otherwise.
        val id = synchronized(state) { state.avail.values.single().req.replies.single().id }
        // Answers as the pharmacy with its own session, as the app's server would get it.
        standIn.call("POST", "/store/avail/$id", standIn.sessionOf(StandIn.PHARMACY), reply)
        // Moves the compose clock on, so the app's timed work runs and shows the reply.
        compose.mainClock.advanceTimeBy(10_000)
    }

    @Test fun askForAMedicineThenOrderFromAPharmacysReplyWithThePrescription() {
        askThenReply("""{"status":"available","price":3500,"rxRequired":true}""")
        // The reply asked for a prescription, so the photo must be attached before ordering.
        waitFor("Cette pharmacie demande l'ordonnance.")
        photo("Galerie")
        show(hasContentDescription("Ordonnance 1"))
        click(hasText("Commander") and hasClickAction())
        type("Adresse", "12 avenue du Commerce")
        click("M-Pesa")
        click("Confirmer la commande")
        waitFor("Mes commandes")
        val order = synchronized(state) { state.orders.values.single() }
        // The order comes from the pharmacy's reply and carries the prescription with one photo.
        assertEquals("Pharmacie de la Gombe · Amoxicilline · 1 photo", "${order.storeName} · ${order.items.single().name} · ${order.prescription?.photos?.size} photo")
    }

    @Test fun anEquivalentRefusedThenTheRequestCancelled() {
        askThenReply("""{"status":"equivalent","equivalentName":"Clamoxyl 500","price":4000}""")
        waitFor("Proposé à la place : Clamoxyl 500")
        click(hasText("Refuser") and hasClickAction())
        waitFor("Refusé")
        click("Annuler la demande")
        waitFor("Demande annulée.")
        val request = synchronized(state) { state.avail.values.single().req }
        // Refusing the equivalent marks the reply, and cancelling sets the whole request to
        // cancelled.
        assertEquals("cancelled · true", "${request.status} · ${request.replies.single().refused}")
    }

    @Test fun aPrescriptionProductSendsThePrescriptionWithTheOrder() {
        started()
        click("Pharmacie de la Gombe")
        // The label breaks over two lines, so the newline is part of the text.
        click(hasText("Sur\nordonnance"))
        click("J'accepte que")
        photo("Galerie")
        show(hasContentDescription("Ordonnance 1"))
        click("Envoyer l'ordonnance")
        waitFor("Ordonnance jointe (1 photo)")
        tap("Retour")
        tab("Panier")
        click("Envoyer à la pharmacie")
        type("Adresse", "12 avenue du Commerce")
        click("M-Pesa")
        click("Confirmer la commande")
        waitFor("Mes commandes")
        // The prescription attached in the store travels with the order.
        assertEquals(1, synchronized(state) { state.orders.values.single().prescription?.photos?.size })
    }
}
