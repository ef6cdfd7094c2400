/*
 * Customer-side tests of one store page: its reviews, its aisle chips, and adding and removing
 * products, including the cart switching to another store. Each test opens a store by its name
 * through CustomerTest's helpers, acts on screen, and checks either what is shown or the values
 * read back once the UI settles.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ReviewInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.stubs.Review
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.stubs.now
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StoreTest : CustomerTest() {
    @Test fun aStoreShowsItsReviewsAndTheRestOnDemand() {
        // Each of six delivered orders gets a rating-4 review dated now() minus i, so review 0 is
        // the newest and review 5 the oldest; review 0 must show first, and review 5 only after
        // asking for all six.
        repeat(6) { i ->
            val o = order(status = "Livrée")
            synchronized(standIn.state) { standIn.state.reviews[o.id] = Review(ReviewInput(4, "Avis numéro $i"), now() - i) }
        }
        click("Kin Marché")
        waitFor("Avis numéro 0")
        click("Voir les 6 avis")
        waitFor("Avis numéro 5")
    }

    @Test fun anAisleChipBringsItsAisleToTheTopWithTheChipsPinnedBelowTheBar() {
        click("Kin Marché")
        click(hasText("Frais") and hasClickAction())
        val bar = compose.onNode(hasContentDescription("Retour")).getBoundsInRoot()
        val chips = compose.onNode(hasText("Frais") and hasClickAction()).getBoundsInRoot()
        // The aisle heading is the node with the chip's text but no click action.
        val aisle = compose.onNode(hasText("Frais") and !hasClickAction()).getBoundsInRoot()
        assertTrue("chips under the bar", chips.top > bar.bottom)
        assertTrue("aisle not at the top, under the chips", aisle.top < chips.bottom)
    }

    @Test fun productsAreAddedAndRemovedAndTheCartSwitchesStore() {
        click("Kin Marché")
        tap("Ajouter un Riz parfumé")
        tap("Ajouter un Riz parfumé")
        tap("Ajouter un Lait entier")
        // Two rice and one milk give 56000, and one rice fewer gives 31000, so a rice counts 25000
        // and a milk 6000.
        until { vm.cart.subtotal == 56000 }
        tap("Retirer un Riz parfumé")
        until { vm.cart.subtotal == 31000 }
        tap("Retour")
        click("Pharmacie de la Gombe")
        tap("Ajouter un Vitamine C")
        // Adding from a second store asks first; emptying and switching must leave the cart tied
        // to the pharmacy with its single item.
        click("Vider et changer")
        assertEquals("pharma-gombe", vm.cart.storeId)
        tap("Retour")
        tab("Panier")
        waitFor("Mon panier (1)")
        tap("Retirer Vitamine C du panier")
        waitFor("Votre panier est vide")
    }
}
