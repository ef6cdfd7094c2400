package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.MainActivity
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.PERMISSIONS
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.StandIn
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.answerPhotoPicker
import org.junit.Rule
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/**
 * A staff space opened from MainActivity against the stand-in, signed in as the seed account with [phone]. Robolectric's
 * default screen is kept: a text field in a dialog freezes the test on a screen set by qualifiers.
 */
abstract class StaffTest(phone: String, arrange: StandIn.() -> Unit = {}) {
    val standIn = StandIn(phone, arrange)
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /** Waits, letting the app run, until [check] holds. */
    fun until(check: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); check() }

    fun server(id: Long): Order = synchronized(standIn.state) { standIn.state.orders[id]!! }
    fun edit(id: Long, f: (Order) -> Order) = synchronized(standIn.state) { standIn.state.orders[id] = f(standIn.state.orders[id]!!) }

    /** Waits until [m] is there (in the [merged] tree or not), scrolling the lists to it. */
    fun show(m: SemanticsMatcher, merged: Boolean = false) = until {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(m) } }
        compose.onAllNodes(m, !merged).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks the first clickable [m] through its click action, wherever it lies on Robolectric's small screen. */
    fun press(node: SemanticsMatcher) {
        val m = node and hasClickAction()
        show(m, merged = true)
        compose.onAllNodes(m)[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    fun press(text: String) = press(hasText(text, substring = true))
    fun waitFor(text: String) = show(hasText(text, substring = true))

    /** Runs [action] and waits for the short message [text] at the bottom, frame by frame so that it can't go by unseen. */
    fun message(text: String, action: () -> Unit) {
        compose.mainClock.autoAdvance = false
        action()
        until { compose.mainClock.advanceTimeByFrame(); compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.mainClock.autoAdvance = true
    }

    /** The space reloads what was arranged after it opened. */
    fun refresh() = press(hasContentDescription("Actualiser"))

    /** Types into the text field whose label or placeholder holds [label] (the first field when blank). */
    fun type(label: String, text: String) {
        val field = if (label.isBlank()) hasSetTextAction() else hasSetTextAction() and hasText(label, substring = true)
        until { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(field)[0].performTextReplacement(text)
        compose.waitForIdle()
    }

    /** Presses [button] and answers the photo picker it opens (no camera here) with a small JPEG. */
    fun photo(button: String) {
        shadowOf(compose.activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        press(button)
        compose.answerPhotoPicker()
    }

    /** The last screen the app opened outside itself (dialer, WhatsApp, maps), past the permission requests. */
    fun opened(): Intent = generateSequence { shadowOf(compose.activity).nextStartedActivity }
        .last { it.action != PERMISSIONS }
}
