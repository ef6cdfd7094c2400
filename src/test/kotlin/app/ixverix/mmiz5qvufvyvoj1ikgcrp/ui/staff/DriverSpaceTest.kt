/*
 * Drives the driver space, signed in as the DRIVER seed account: the list of deliveries and the
 * finished ones, accepting an order, bag and prescription photos, the delivery code with its block
 * after wrong tries, the maps, dialer and WhatsApp links, and position sharing. Each test shapes
 * orders on the server with delivery() and often edit(), then calls refresh() so the already open
 * space reloads them. It ends by checking the screen, the intent the app opened, or the order read
 * back with server().
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.driverapp.tracking.DriverTrackingService
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Prescription
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.StandIn
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DriverSpaceTest : StaffTest(StandIn.DRIVER) {

    /** An order of the seed customer moved on to [until] (accepted by the driver when ready); returns its id and code. */
    private fun delivery(until: String, photo: Boolean = false, storeId: String = "kin-marche", items: Map<String, Int> = mapOf("riz-5kg" to 2)): Pair<Long, String> {
        // placeOrder returns the order as JSON, and its id and deliveryCode are read from it as
        // strings.
        val o = standIn.placeOrder(storeId = storeId, items = items, until = until)
        val id = o["id"]!!.jsonPrimitive.content.toLong()
        // The photo flag is set on the server copy before the space loads the order, so the photo
        // step shows up.
        if (photo) edit(id) { it.copy(photoRequired = true) }
        // Only a READY order is accepted here, with the driver's own session; the other stages
        // come straight from placeOrder's until.
        if (until == SombaConfig.READY) standIn.call("POST", "/driver/orders/$id/accept", standIn.sessionOf(StandIn.DRIVER))
        return id to o["deliveryCode"]!!.jsonPrimitive.content
    }

    private fun number(id: Long) = server(id).displayNumber
    /**
     * Any code but the real one will do: 0000, or 1111 when the real code is 0000.
     */
    private fun wrong(code: String) = if (code == "0000") "1111" else "0000"

    /**
     * A blank label makes type() use the first text field on screen, which here is the code field.
     */
    private fun typeCode(code: String) {
        type("", code)
        press("Valider la livraison")
    }

    @Test fun myDeliveriesOpenOldestFirstAndFinishedWithEarningsCashReviewsTipsAndTheirRows() {
        val (open, _) = delivery(SombaConfig.ON_THE_WAY)
        // Placed after it but created before it: the oldest open order comes first, the priority one.
        val (older, _) = delivery(SombaConfig.ON_THE_WAY)
        edit(older) { it.copy(createdAt = server(open).createdAt - 60_000) }
        val (done, _) = delivery(SombaConfig.DELIVERED)
        // A cancelled order is finished too, but not delivered.
        val (cancelled, _) = delivery(SombaConfig.ON_THE_WAY)
        edit(cancelled) { it.copy(status = SombaConfig.CANCELLED) }
        // The customer's review carries a driver comment and a 1000 tip, which the earnings page
        // must show as the quoted comment and a tip line.
        standIn.call("POST", "/orders/$done/review", standIn.sessionOf(StandIn.CUSTOMER),
            """{"storeRating":5,"storeComment":"","driverRating":5,"driverComment":"Très rapide","tip":1000}""")
        refresh()
        waitFor(number(open))
        // merged = true searches the merged tree, where a row's texts share one node, so the
        // Prioritaire label and the older order's number must sit on the same row.
        show(hasText("Prioritaire") and hasText(number(older)), merged = true)
        press("Gains et terminées")
        // Only the order delivered here counts for today; the cancelled one is finished but not
        // delivered.
        listOf("MES GAINS", "Cash encaissé", "Ma note et mes pourboires", "« Très rapide »", "Pourboire : ", "Livrées · 1 aujourd'hui")
            .forEach { waitFor(it) }
        press("${number(done)} · Marie Mbuyi")
        waitFor("Commande livrée")
    }

    @Test fun acceptAnAvailableOrder() {
        val id = standIn.placeOrder(until = SombaConfig.READY)["id"]!!.jsonPrimitive.content.toLong()
        refresh()
        waitFor("Commandes prêtes sans motard (1)")
        press("Accepter cette livraison")
        // The driver's name on the server order shows the accept call went through.
        until { server(id).driver?.name == "Jean Motard" }
        waitFor("Au magasin, donnez le numéro")
    }

    @Test fun bagPhotoAtTheStoreThenTheHandOverNumber() {
        val (id, _) = delivery(SombaConfig.READY, photo = true)
        refresh()
        photo("Prendre la photo du sac")
        until { server(id).pickupPhotos.size == 1 }
        waitFor("Photo envoyée ✓")
    }

    @Test fun photoAtDeliveryThenTheCustomersCodeAWrongOneRefused() {
        val (id, code) = delivery(SombaConfig.ON_THE_WAY, photo = true)
        refresh()
        photo("Photo du sac remis au client")
        until { server(id).deliveryPhotos.size == 1 }
        press("Valider livraison")
        typeCode(wrong(code))
        // One wrong code leaves two tries, so three in all are allowed.
        waitFor("Code incorrect. Il reste 2 essais.")
        typeCode(code)
        until { server(id).status == SombaConfig.DELIVERED }
    }

    @Test fun blockedAfterThreeWrongCodesThenCallCustomerService() {
        val (id, code) = delivery(SombaConfig.ON_THE_WAY)
        refresh()
        press("Valider livraison")
        // The third wrong code blocks the delivery, and the server order must then have
        // codeBlocked set.
        repeat(3) { typeCode(wrong(code)) }
        waitFor("Livraison bloquée : appelez le support.")
        press("Annuler")
        press("Livraison bloquée · voir la commande")
        press("Appeler le service client")
        // opened() drains every started activity and keeps the last one that is not a permission
        // request.
        assertEquals(Intent.ACTION_DIAL to "tel:0800000000", opened().let { it.action to it.dataString })
        assertTrue(server(id).codeBlocked)
    }

    @Test fun photoOfTheOriginalPrescription() {
        val (id, _) = delivery(SombaConfig.ON_THE_WAY, storeId = "pharma-gombe", items = mapOf("paracetamol" to 4))
        edit(id) { it.copy(prescription = Prescription("accepted", needOriginal = true)) }
        refresh()
        press("Photo de l'ordonnance · voir la commande")
        press("Appeler")
        photo("Photographier l'ordonnance")
        until { server(id).prescription!!.originalPhotos.size == 1 }
        // The reload that opening the order starts may land after the upload: open it again for a fresh one.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        press(number(id))
        waitFor("Ajouter une page")
    }

    @Test fun orderDetailWithRouteCardCallAndWhatsApp() {
        val (id, _) = delivery(SombaConfig.ON_THE_WAY)
        refresh()
        press(number(id))
        waitFor("Livrez Marie Mbuyi")
        press("Itinéraire vers le client")
        // Only the prefix of the maps, phone and WhatsApp links is checked; the rest depends on
        // the order's data.
        assertTrue(opened().dataString!!.startsWith("https://www.google.com/maps/dir/"))
        press("Appeler")
        assertEquals("tel:${StandIn.CUSTOMER}", opened().dataString)
        press("WhatsApp")
        assertTrue(opened().dataString!!.startsWith("https://wa.me/"))
    }

    @Test fun positionSharedWhileAnOrderIsOnTheWay() {
        val app = compose.activity.application
        // Location permissions are granted and the GPS provider is switched on with a fix at
        // latitude -4.32, longitude 15.31, stamped now, so the tracking service has a position to
        // send.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -4.32; longitude = 15.31; time = System.currentTimeMillis() })
        delivery(SombaConfig.ON_THE_WAY)
        refresh()
        // Robolectric records a started service without running it, so the test waits for the
        // start request, then builds the service from that intent and runs its create and start
        // command itself.
        until { shadowOf(app).peekNextStartedService() != null }
        val service = Robolectric.buildService(DriverTrackingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The position counts as shared once the driver account on the server has a location.
        until { synchronized(standIn.state) { standIn.state.accountByPhone(StandIn.DRIVER)!!.location != null } }
        waitFor("Position partagée avec le client")
        // The service is destroyed so that it stops before the test ends.
        service.destroy()
    }
}
