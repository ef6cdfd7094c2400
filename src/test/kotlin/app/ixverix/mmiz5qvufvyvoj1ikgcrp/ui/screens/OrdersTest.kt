package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Prescription
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Quote
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.QuoteLine
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.StandIn
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone

@RunWith(AndroidJUnit4::class)
class OrdersTest : CustomerTest(signedInAs = StandIn.CUSTOMER) {
    private fun status(id: Long) = synchronized(standIn.state) { standIn.state.orders[id]!!.status }

    @Test fun myOrderIsCancelledAndHelpIsAsked() {
        started()
        val o = order()
        tab("Commandes")
        click("Annuler la commande")
        click("Oui, annuler")
        until { status(o.id) == "Annulée" }
        click("Besoin d'aide ? Service client")
        waitFor("Nous joindre")
        // The help screen shows the number of the order it was opened from.
        waitFor(o.displayNumber)
    }

    @Test fun aScheduledOrderShowsItsKinshasaTimeOnAPhoneInAnotherZone() {
        // The default zone is global, so it is restored in finally for the tests that follow.
        val phoneZone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"))
        try {
            started()
            val o = order()
            // 03:00 in the app's zone, while the phone runs on London's time. The text proves the
            // time is written in SombaConfig.TIME_ZONE.
            val at = ZonedDateTime.of(2030, 1, 7, 3, 0, 0, 0, ZoneId.of(SombaConfig.TIME_ZONE)).toInstant().toEpochMilli()
            synchronized(standIn.state) { standIn.state.orders[o.id] = o.copy(scheduledFor = at) }
            tab("Commandes")
            waitFor("Programmée pour le lundi 7 janvier à 03:00")
        } finally {
            TimeZone.setDefault(phoneZone)
        }
    }

    @Test fun aQuoteIsAcceptedAndAnotherRefused() {
        // A prescription that already holds a one-line quote of 9000.
        val quoted = Prescription("quoted", quote = Quote(listOf(QuoteLine("Amoxicilline", 9000, 1)), subtotal = 9000))
        started()
        val first = order("pharma-gombe", prescription = quoted)
        tab("Commandes")
        click("Accepter le devis")
        until { standIn.state.orders[first.id]!!.prescription!!.status == "accepted" }
        val second = order("pharma-gombe", prescription = quoted)
        // The second order was put in the state after the orders loaded, so they are loaded again.
        compose.runOnIdle { vm.loadOrders() }
        waitFor(second.displayNumber)
        click("Refuser")
        click("Refuser et annuler")
        until { status(second.id) == "Annulée" }
        // Refusing the second quote leaves the accepted first order as it was.
        assertEquals("Reçue", status(first.id))
    }
}
