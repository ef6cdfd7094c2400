/*
 * Starts MainActivity with the compose clock held so the splash showing "Livraison" can be seen,
 * then moves the clock 2000 ms and checks that the splash is gone and the four tabs are shown.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun splashGoesAwayByItselfThenTheTabBarShows() {
        assertTrue(compose.activity.application is SombaApp)
        // With automatic advancing off, waiting for idle does not move the clock, so the splash is
        // still up for the first check.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Livraison").assertIsDisplayed()
        compose.mainClock.advanceTimeBy(2_000)
        compose.mainClock.autoAdvance = true
        compose.waitForIdle()
        compose.onNodeWithText("Livraison").assertDoesNotExist()
        // Requiring isSelectable matches only the tab items, not other text with the same words.
        listOf("Accueil", "Panier", "Commandes", "Compte").forEach { compose.onNode(hasText(it) and isSelectable()).assertIsDisplayed() }
    }
}
