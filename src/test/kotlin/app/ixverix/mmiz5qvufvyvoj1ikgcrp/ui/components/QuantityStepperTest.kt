/*
 * Drives QuantityStepper inside a bare composition and checks that its buttons keep the quantity
 * between 0 and 99. The test owns the state and passes it back through the onChange lambda, so
 * each click works only through that callback.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class QuantityStepperTest {
    /**
     * A plain compose rule with no activity: setContent shows only the stepper.
     */
    @get:Rule val compose = createComposeRule()

    @Test fun quantityStaysBetweenZeroAnd99() {
        // Snapshot state, so writing it from the test recomposes the stepper, as the jump to 99
        // below relies on.
        var quantity by mutableIntStateOf(0)
        compose.setContent { QuantityStepper(quantity, "Riz", { quantity = it }) }
        // At 0 the remove button is disabled, so the quantity can't go negative.
        compose.onNodeWithContentDescription("Retirer un Riz").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Ajouter un Riz").performClick()
        // The shown "1" proves the click reached the callback and the stepper recomposed with the
        // new value.
        compose.onNodeWithText("1").assertExists()
        compose.onNodeWithContentDescription("Retirer un Riz").performClick()
        assertEquals(0, quantity)
        quantity = 99
        // At 99 the add button is disabled, while remove still works and gives 98.
        compose.onNodeWithContentDescription("Ajouter un Riz").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Retirer un Riz").performClick()
        assertEquals(98, quantity)
    }
}
