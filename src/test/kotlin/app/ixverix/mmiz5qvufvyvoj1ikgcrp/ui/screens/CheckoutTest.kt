package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.stubs.now
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.stubs.zone
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.StandIn
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.time.Instant
import java.time.format.DateTimeFormatter

@RunWith(AndroidJUnit4::class)
class CheckoutTest : CustomerTest(signedInAs = StandIn.CUSTOMER) {
    /** Two bags of rice from Kin Marché in the cart, then the checkout opened from the cart. */
    private fun checkout(cartButton: String = "Commander") {
        // The quantity is set only after the start, once the view model has loaded.
        started()
        val rice = synchronized(standIn.state) { standIn.state.products["riz-5kg"]!! }
        // Runs on the UI thread once idle, where the view model expects its calls.
        compose.runOnIdle { vm.setQuantity(rice, "Kin Marché", 2) }
        tab("Panier")
        click(cartButton)
        waitFor("Finaliser la commande")
    }

    /**
     * single() fails the test if no order, or more than one, was placed.
     */
    private fun placed(): Order = synchronized(standIn.state) { standIn.state.orders.values.single() }

    @Test fun cashWithABillATipAPromoCodeAndAPin() {
        checkout()
        type("Adresse", "12 avenue du Commerce")
        click("Placer sur la carte")
        click("Confirmer")
        click("Cash à la livraison")
        click("Billet de ${fc(50000)}")
        click(fc(1000))
        type("FALA1000", "BIENVENUE")
        click("Appliquer")
        waitFor("BIENVENUE appliqué")
        // The total the button shows: the promo and tip tests together put the total before
        // discounts at 65000, so 65000 − 5000 promo + 1000 tip = 61000.
        click("Confirmer la commande · ${fc(61000)}")
        waitFor("Mes commandes")
        val o = placed()
        // With 50000 bills, 100000 is given and 100000 − 61000 = 39000 change.
        assertEquals(listOf(50000, 100000, 39000, 1000, 5000), listOf(o.cashBill, o.cashGiven, o.changeDue, o.tip, o.promoDiscount))
        assertNotNull(o.deliveryLat)
    }

    @Test fun scheduledWhileClosedForSomeoneElseWithMobileMoney() {
        val hhmm = DateTimeFormatter.ofPattern("HH:mm")
        // Ordering opens one hour from now and closes at two, in the app's zone, so the stores are
        // closed and the cart button offers scheduling.
        synchronized(standIn.state) {
            val at = Instant.ofEpochMilli(now()).atZone(zone)
            standIn.state.support = standIn.state.support.copy(orderOpen = at.plusHours(1).format(hhmm), orderClose = at.plusHours(2).format(hhmm))
        }
        checkout("Programmer ma commande pour")
        click("Pour quelqu'un d'autre")
        type("Nom du destinataire", "Paul Kabila")
        type("Téléphone du destinataire", "0891234567")
        type("Adresse", "3 rue de la Paix")
        click("Placer sur la carte")
        click("Confirmer")
        click("Airtel Money")
        click("Programmer ma commande")
        waitFor("Programmée pour le")
        val o = placed()
        // The payer is the signed-in customer, while the recipient is the person typed in.
        assertTrue(o.forOther && o.scheduledFor != null && o.payerName == "Marie Mbuyi" && o.paymentMethod == "Airtel Money")
        // The recipient's point comes back the next time an order is for someone else.
        assertEquals(o.deliveryLat, vm.savedPin(true)?.lat)
    }

    @Test fun theVoucherIsTakenOffTheTotalAndShownOnTheOrder() {
        synchronized(standIn.state) { standIn.state.accountByPhone(StandIn.CUSTOMER)!!.vouchers = 5000 }
        checkout()
        // The view model loaded its vouchers before the credit, so they are loaded again.
        compose.runOnIdle { vm.loadVouchers() }
        type("Adresse", "12 avenue du Commerce")
        click("Cash à la livraison")
        click("Billet de ${fc(20000)}")
        // 65000 − 5000 voucher = 60000, paid exactly by three 20000 bills, so no change is due.
        click("Confirmer la commande · ${fc(60000)}")
        waitFor("Mes commandes")
        waitFor("Bons d'achat − ${fc(5000)}")
        assertEquals(listOf(5000, 60000, 0), placed().let { listOf(it.voucherDiscount, it.cashGiven, it.changeDue) })
    }

    @Test fun anEmptyPhoneIsRefused() {
        checkout()
        type("Adresse", "12 avenue du Commerce")
        // Clears the phone the form was filled with.
        type("Téléphone", "")
        click("M-Pesa")
        click("Confirmer la commande")
        waitFor("Entrez un numéro de téléphone")
        // The refusal happens before any call that stores an order.
        assertTrue(synchronized(standIn.state) { standIn.state.orders.isEmpty() })
    }
}
