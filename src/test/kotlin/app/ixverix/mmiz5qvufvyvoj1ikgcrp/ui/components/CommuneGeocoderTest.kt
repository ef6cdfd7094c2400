package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.GeoPoint
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CommuneGeocoderTest {
    @get:Rule val standIn = StandIn()

    @Test fun communeCentreComesFromTheAppServerAndFarPointsAreRefused() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // assertEquals relies on GeoPoint's equals, with no delta for the coordinates.
        assertEquals(GeoPoint(-4.3034, 15.3087), CommuneGeocoder.center(context, "kinshasa", "Kinshasa", "Gombe"))
        // Katuba lies in Lubumbashi, far more than 60 km from Kinshasa.
        assertNull(CommuneGeocoder.center(context, "kinshasa", "Lubumbashi", "Katuba"))
    }
}
