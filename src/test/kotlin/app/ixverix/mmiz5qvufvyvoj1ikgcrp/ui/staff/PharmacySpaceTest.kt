/*
 * Drives the pharmacy space, signed in as the PHARMACY seed account: quoting one prescription and
 * rejecting another, then answering medicine availability searches. Orders and searches are made
 * straight on the server, the open space is refreshed to load them, and each outcome is read back
 * from the server state.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Prescription
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.StandIn
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PharmacySpaceTest : StaffTest(StandIn.PHARMACY) {

    /** A received order at the pharmacy whose prescription waits for a quote. */
    private fun prescription(): Long {
        // The order is a paracetamol order at pharma-gombe whose prescription waits with a
        // customer comment.
        val id = standIn.placeOrder(storeId = "pharma-gombe", items = mapOf("paracetamol" to 4))["id"]!!.jsonPrimitive.content.toLong()
        edit(id) { it.copy(prescription = Prescription(SombaConfig.RX_PENDING, comment = "Pour ma fille")) }
        return id
    }

    /** The seed customer asks the city's pharmacies for [name]; a new search closes the last one. */
    private fun ask(name: String) = standIn.call("POST", "/avail", standIn.sessionOf(StandIn.CUSTOMER),
        """{"name":"$name","dosage":"","quantity":1,"cityId":"kinshasa"}""")

    /**
     * Lists each search's reply status, sorted by when the search was made; single() throws unless
     * a search has exactly one reply.
     */
    private fun answers() = synchronized(standIn.state) { standIn.state.avail.values.sortedBy { it.req.createdAt }.map { it.req.replies.single().status } }

    @Test fun aPrescriptionQuotedAndAnotherRejected() {
        val quoted = prescription()
        refresh()
        press("Préparer le devis")
        type("Ajouter un produit du catalogue", "para")
        press("Paracétamol")
        press("Envoyer le devis au client")
        // The quote counts as sent once the server order holds it with a subtotal of 3000.
        until { server(quoted).prescription?.quote?.subtotal == 3000 }

        val rejected = prescription()
        refresh()
        press("Refuser l'ordonnance")
        // Without substring, hasText matches only a node whose whole text is "Refuser", so the
        // first button no longer matches and the dialog's confirm button does.
        press(hasText("Refuser"))
        until { server(rejected).status == SombaConfig.CANCELLED }
        assertEquals(SombaConfig.RX_REJECTED, server(rejected).prescription?.status)
    }

    @Test fun availabilityRequestsAnswered() {
        ask("Amoxicilline")
        press(hasText("Demandes"))
        press("Disponible")
        type("Prix (FC) d'une boîte", "5000")
        press(hasText("Envoyer"))
        // The list gains one status per search, in the order the searches were made.
        until { answers() == listOf("available") }

        ask("Ibuprofène")
        // The tab is already open for these later searches, so it must be refreshed to list them.
        refresh()
        press("J'ai un équivalent")
        type("Nom de l'équivalent", "Ibuprofène Denk")
        type("Prix (FC) d'une boîte", "4000")
        press(hasText("Envoyer"))
        until { answers() == listOf("available", "equivalent") }

        ask("Doliprane")
        refresh()
        press("Autre produit")
        until { answers() == listOf("available", "equivalent", "unavailable") }
    }
}
