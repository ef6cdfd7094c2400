/*
 * Drives the store space, signed in as the STORE seed account: the order tabs and the new-order
 * message, accepting and preparing, handing over to the driver by order number, loyalty points,
 * product stock and price, and the sales page. Orders are placed through the API and the open
 * space is refreshed to load them. Each step is then pressed on screen and confirmed by polling
 * the server order or product.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.OrderLoyalty
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.StandIn
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StoreSpaceTest : StaffTest(StandIn.STORE) {

    /** An order of the seed customer at Kin Marché moved on to [until]; a ready one is accepted by the driver. */
    private fun order(until: String = SombaConfig.RECEIVED): Long {
        val id = standIn.placeOrder(until = until)["id"]!!.jsonPrimitive.content.toLong()
        if (until == SombaConfig.READY) standIn.call("POST", "/driver/orders/$id/accept", standIn.sessionOf(StandIn.DRIVER))
        return id
    }

    /**
     * Reads a product from the state under its lock; an unknown id throws.
     */
    private fun product(id: String) = synchronized(standIn.state) { standIn.state.products[id]!! }

    @Test fun ordersWithTheirFilterAndTheNewOrderAnnounced() {
        waitFor("Aucune commande en cours")
        val id = order()
        // The announcement comes from the refresh that loads the new order, so the refresh runs
        // inside message(), which catches the short message frame by frame.
        message("Nouvelle commande ${server(id).displayNumber} !") { refresh() }
        waitFor("En cours (1)")
        show(hasText("1")) // the Orders tab's badge
        // The finished tab must count zero, since the only order is still received.
        press("Terminées (0)")
        waitFor("Aucune commande terminée")
    }

    @Test fun acceptAndPrepareThenReadyForTheDriver() {
        val id = order()
        refresh()
        press("Accepter et préparer")
        until { server(id).status == SombaConfig.PREPARING }
        press("Prête pour le livreur")
        until { server(id).status == SombaConfig.READY }
        waitFor("Prête · en attente d'un livreur")
    }

    @Test fun handOverWithTheDriversNumberAWrongOneRefusedAndWithoutPhoto() {
        val id = order(SombaConfig.READY)
        refresh()
        press("Remettre au livreur")
        // 9999 is taken as a wrong number; the right one is the order's display number without its
        // ST- prefix.
        type("", "9999")
        press("Confirmer la remise")
        waitFor("Ce numéro ne correspond pas à cette commande.")
        type("", server(id).displayNumber.removePrefix("ST-"))
        press("Confirmer la remise")
        until { server(id).status == SombaConfig.ON_THE_WAY }

        // The second order requires a bag photo: the hand-over first warns, "Remettre quand même"
        // goes on, and the order must end up ON_THE_WAY and marked handoverNoPhoto.
        val bag = order(SombaConfig.READY)
        edit(bag) { it.copy(photoRequired = true) }
        refresh()
        press("Remettre au livreur")
        press("Remettre quand même")
        type("", server(bag).displayNumber.removePrefix("ST-"))
        press("Remettre sans photo")
        until { server(bag).handoverNoPhoto && server(bag).status == SombaConfig.ON_THE_WAY }
    }

    @Test fun loyaltyPointsCredited() {
        val id = order()
        // The order carries a loyalty card number, which makes the credit button show; pressing it
        // must set creditedAt on the server.
        edit(id) { it.copy(loyalty = OrderLoyalty("4006381333931")) }
        refresh()
        press("Points crédités")
        until { server(id).loyalty?.creditedAt != null }
    }

    @Test fun productsSearchStockSwitchAndPriceChange() {
        press(hasText("Produits"))
        type("Rechercher un produit", "riz")
        waitFor("Riz parfumé")
        // The first toggleable node, the searched rice's stock switch, is pressed, and riz-5kg
        // must go out of stock.
        press(isToggleable())
        until { !product("riz-5kg").inStock }
        press(hasContentDescription("Modifier le prix"))
        type("Prix", "27500")
        press("Enregistrer")
        until { product("riz-5kg").price == 27500 }
    }

    @Test fun salesReviewsAndMyAds() {
        val id = order(SombaConfig.DELIVERED)
        standIn.call("POST", "/orders/$id/review", standIn.sessionOf(StandIn.CUSTOMER), """{"storeRating":4,"storeComment":"Bien emballé"}""")
        refresh()
        press(hasText("Ventes"))
        listOf("Total des ventes livrées", "Avis de vos clients", "« Bien emballé »", "Mes publicités", "Tout pour la maison", "Historique des ventes")
            .forEach { waitFor(it) }
        // The review call must not add an order: the state still holds only the one placed here.
        assertEquals(1, synchronized(standIn.state) { standIn.state.orders.size })
    }
}
