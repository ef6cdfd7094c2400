package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ClaimItem
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.StandIn
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith

/** A delivered order of the seed customer, rated or claimed from the orders. */
@RunWith(AndroidJUnit4::class)
class AfterDeliveryTest : CustomerTest(StandIn.CUSTOMER) {
    private fun delivered(): Long {
        started()
        return standIn.placeOrder(items = mapOf("riz-5kg" to 2), until = SombaConfig.DELIVERED)["id"]!!.jsonPrimitive.content.toLong()
    }

    @Test fun aDeliveredOrderIsRatedWithAPhotoAndATip() {
        val id = delivered()
        tab("Commandes")
        waitFor("Votre avis compte")
        click(hasContentDescription("Note du livreur : 5 sur 5"))
        // The tip amount is matched only where it is clickable, so other texts with the same
        // amount are skipped.
        click(hasText(fc(1000)) and hasClickAction())
        click("Produit manquant")
        click(hasText("Riz parfumé 5 kg") and hasClickAction())
        photo("Ou choisir dans la galerie")
        waitFor("Photo ajoutée")
        click(hasContentDescription("Note du magasin : 4 sur 5"))
        click("Envoyer mon avis")
        waitFor("Merci pour votre avis !")
        val review = synchronized(standIn.state) { standIn.state.reviews[id]!!.input }
        // The order of the list is driver rating, tip, then store rating, matching the clicks
        // above.
        assertEquals(listOf(5, 1000, 4), listOf(review.driverRating, review.tip, review.storeRating))
        // Ticking the rice under "Produit manquant" stores its product id as a reported issue.
        assertEquals(listOf("riz-5kg"), review.issueProducts)
        assertNotNull(review.photoUrl)
    }

    @Test fun aClaimIsFiledWithItemsAndAPhoto() {
        val id = delivered()
        standIn.call("POST", "/orders/$id/review", standIn.sessionOf(StandIn.CUSTOMER), """{"storeRating":5,"storeComment":""}""")
        tab("Commandes")
        click("Signaler un problème")
        click("Produit manquant")
        click(hasContentDescription("Ajouter un Riz parfumé 5 kg"))
        photo("Galerie")
        // Waits for the thumbnail, so the claim is not sent before the photo is attached.
        show(hasContentDescription("Photo 1"))
        click("Envoyer la réclamation")
        waitFor("Réclamation envoyée")
        val claim = synchronized(standIn.state) { standIn.state.claims[id]!!.input }
        // One click on add gives a quantity of 1 for the rice.
        assertEquals(listOf(ClaimItem("riz-5kg", 1)), claim.items)
        assertEquals(1, claim.photos.size)
    }
}
