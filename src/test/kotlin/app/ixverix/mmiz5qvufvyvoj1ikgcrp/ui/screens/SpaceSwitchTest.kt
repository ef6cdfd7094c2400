/*
 * Signed in as the ADMIN seed account, the test walks from the client space into a store's space
 * and then a driver's space, and checks after each switch that SombaApi holds the matching act-as
 * id. Going back to the client space must clear both ids.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SpaceSwitchTest : CustomerTest(StandIn.ADMIN) {
    /**
     * Opens the Compte tab's space switcher, picks the [space] list and clicks the clickable entry
     * for [name], then waits for the space title with that name. Requiring hasClickAction keeps
     * any plain label with the same text from being clicked.
     */
    private fun open(space: String, name: String) {
        tab("Compte")
        click("Changer d'espace")
        click(space)
        click(hasText(name) and hasClickAction())
        waitFor("Espace de $name")
    }

    @Test fun anAdminOpensAStoresSpaceADriversSpaceThenTheClientSpace() {
        open("Espace magasin", "Kin Marché")
        assertEquals("kin-marche", SombaApi.actAsStoreId)
        tap("Retour")
        open("Espace livreur", "Jean Motard")
        // The store id is a fixed slug, but the driver's id is known only from the state, so it is
        // looked up by phone under the state's lock.
        assertEquals(synchronized(standIn.state) { standIn.state.accountByPhone(StandIn.DRIVER)!!.id }, SombaApi.actAsDriverId)
        tap("Retour")
        tab("Compte")
        click("Changer d'espace")
        click("Espace client")
        waitFor("Rechercher un magasin ou un produit")
        assertNull(vm.actAs)
        // The elvis makes one assertion cover both ids: it passes only when both are null.
        assertNull(SombaApi.actAsStoreId ?: SombaApi.actAsDriverId)
    }
}
