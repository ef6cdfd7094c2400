package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeTest : CustomerTest() {
    @Test fun theStoresOfACityShowAndTheCommuneChanges() {
        // Home first laid out with one city served, then a second city comes: its chips show above the search field.
        fun lubumbashi(active: Boolean) {
            synchronized(standIn.state) { standIn.state.cities.computeIfPresent("lubumbashi") { _, c -> c.copy(active = active) } }
            compose.runOnIdle { vm.loadCities() }
            until { vm.cities.count { it.active } == if (active) 2 else 1 }
        }
        started()
        // Started with one city, then a second one comes, as the comment above says.
        lubumbashi(false)
        lubumbashi(true)
        compose.onNodeWithText("Lubumbashi").assertIsDisplayed()
        waitFor("Pharmacie de la Gombe")
        // Before the switch, only Kinshasa's stores are shown.
        assertFalse(has(hasText("Shop Katanga")))
        click("Lubumbashi")
        waitFor("Shop Katanga")
        assertFalse(has(hasText("Kin Marché")))
        // The commune chip reads "commune, city", so picking Kenya turns it into "Kenya,
        // Lubumbashi".
        click("Lubumbashi, Lubumbashi")
        click("Kenya")
        waitFor("Kenya, Lubumbashi")
        assertEquals("Kenya", vm.commune)
    }

    @Test fun searchFindsStoresAndProductsAndOpensThem() {
        type("Rechercher", "pharma")
        click("Pharmacie de la Gombe")
        waitFor("Envoyer mon ordonnance")
        tap("Retour")
        tap("Effacer la recherche")
        type("Rechercher", "riz")
        click("Riz parfumé")
        waitFor("Vos courses du quotidien")
        // Opening a product keeps the query in the view model.
        assertEquals("riz", vm.searchQuery)
    }

    @Test fun aBannerSeenAndClickedIsCounted() {
        // The banner with id 1 must be counted once as seen just by showing home.
        until { synchronized(standIn.state) { standIn.state.adViews[1L] } == 1 }
        click("Voir le magasin")
        waitFor("Vos courses du quotidien")
        until { synchronized(standIn.state) { standIn.state.adClicks[1L] } == 1 }
    }
}
