/*
 * Checks the small pure helpers of the UI components: tip bounds, rating text, hex colours, phone
 * numbers for WhatsApp and calls, the city radius and loyalty codes. Each test calls the helpers
 * directly, with no composition.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import androidx.compose.ui.graphics.Color
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.GeoPoint
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ComponentRulesTest {
    @Test fun tipIsAcceptedFromZeroToTheMaximumOnly() {
        // Both ends are accepted, so the range is inclusive at 0 and at SombaConfig.MAX_TIP.
        assertTrue(validTip(0) && validTip(SombaConfig.MAX_TIP))
        assertFalse(validTip(-1) || validTip(SombaConfig.MAX_TIP + 1))
    }

    @Test fun ratingReadsWithOneFrenchDecimal() {
        // 4.46 rounds up to one decimal and is written with a comma. A whole 4.0 still keeps its
        // decimal, as 4,0.
        assertEquals("4,5", ratingText(4.46))
        assertEquals("4,0", ratingText(4.0))
    }

    @Test fun hexColorReadsStoreColoursAndFallsBackOnBadValues() {
        // Six hex digits after # give an opaque colour. A value that is not hex falls back to
        // Somba.green by default, or to the colour passed as second argument.
        assertEquals(Color(0xFF0E5E44), hexColor("#0E5E44"))
        assertEquals(Somba.green, hexColor("vert"))
        assertEquals(Color.White, hexColor("", Color.White))
    }

    @Test fun whatsappNumberAddsTheCongoPrefixAndKeepsForeignNumbers() {
        // The international form, the national form with a leading 0 and the bare nine digits all
        // come to the same digits, with 243 in front and no plus.
        listOf("+243 812 345 678", "0812345678", "812345678").forEach { assertEquals("243812345678", whatsappNumber(it)) }
        assertEquals("33612345678", whatsappNumber("+33 6 12 34 56 78"))
        // A number too short to be a full local one gives null instead of a prefixed number.
        assertNull(whatsappNumber("12345"))
    }

    @Test fun aCallDialsLocalFormsWithTheCongoPrefix() {
        // Unlike whatsappNumber, the tel: URI keeps the plus before 243.
        listOf("+243 812 345 678", "0812345678", "812345678").forEach { assertEquals("tel:+243812345678", telUri(it).toString()) }
    }

    @Test fun aPointCountsAsInTheCityWithin60Km() {
        // A city's own centre lies in it. Goma's centre is more than 60 km from Kinshasa. A city
        // the config does not know accepts any point.
        val kinshasa = SombaConfig.cityCenter("kinshasa")
        assertTrue(kinshasa.isInCity("kinshasa"))
        assertFalse(SombaConfig.cityCenter("goma").isInCity("kinshasa"))
        assertTrue(GeoPoint(0.0, 0.0).isInCity("ville-inconnue"))
    }

    @Test fun loyaltyNumbersAreNormalisedAndCheckedAgainstTheirBarcodeType() {
        // EAN_13 drops every space, inner ones too, while CODE_128 only trims the ends and keeps
        // the inner space.
        assertEquals("3017620422003", normalizeForType(" 3 017620 422003 ", "EAN_13"))
        assertEquals("AB 12", normalizeForType(" AB 12 ", "CODE_128"))
        // EAN_13 takes the 13-digit number and refuses letters.
        assertTrue(barcodeFits("3017620422003", "EAN_13"))
        assertFalse(barcodeFits("ABC", "EAN_13"))
    }
}
