package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// The typed-code dialog holds a text field: see ProfileTest for the width.
@Config(qualifiers = "w320dp-h640dp")
@RunWith(AndroidJUnit4::class)
class LoyaltyTest : CustomerTest(StandIn.CUSTOMER) {
    /**
     * Null when no card is stored for the store. The first item of the pair is the card.
     */
    private val card get() = synchronized(standIn.state) { standIn.state.accountByPhone(StandIn.CUSTOMER)!!.loyalty["kin-marche"]?.first }
    private val saved get() = card?.code

    /** Types [code] over [shown], the field's placeholder or its current number, in the barcode [format] if given. */
    private fun typeCode(shown: String, code: String, format: String? = null) {
        click("Taper le numéro à la place")
        // The format chip must be on screen before it is clicked, or the test fails here.
        format?.let { compose.onNode(hasText(it) and hasClickAction()).assertIsDisplayed().performClick() }
        // The field is found by its placeholder, or by the number it already holds.
        type(shown, code)
        click(hasText("Enregistrer") and hasClickAction())
    }

    @Test fun aCardIsAddedShownEditedAndRemoved() {
        tab("Compte")
        click("Mes cartes fidélité")
        click("Ajouter ma première carte")
        click(hasText("Kin Marché") and hasClickAction())
        // The empty field's placeholder is this sample number.
        typeCode("41250501234567", "1234567890128")
        // The card list masks all but the last four digits.
        waitFor("•••• 0128")
        assertEquals("1234567890128", saved)

        click("Montrer à la caisse")
        waitFor("Donnez ce numéro au caissier")
        tap("Fermer")

        click(hasText("Modifier") and hasClickAction())
        // The field now holds the saved number, so it is matched by that.
        typeCode("1234567890128", "9876543210", "Aztec")
        waitFor("•••• 3210")
        // The chip is labelled "Aztec", but the format is stored as AZTEC.
        assertEquals("9876543210" to "AZTEC", saved to card?.format)

        click(hasText("Retirer") and hasClickAction())
        click(hasText("Supprimer") and hasClickAction())
        waitFor("Ajouter ma première carte")
        assertTrue(saved == null)
    }
}
