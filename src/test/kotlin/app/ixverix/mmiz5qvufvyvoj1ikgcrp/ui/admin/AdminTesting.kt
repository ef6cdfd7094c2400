package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.MainActivity

/** The compose rule of the admin tests. */
typealias AdminRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** From the app's start, signed in as the seed admin: the account tab, then the space switcher's admin space. */
fun AdminRule.openAdminSpace() {
    click("Compte")
    click("Changer d'espace")
    click("Espace administrateur")
    waitFor("ADMIN")
}

/** Waits (up to 10 s) until a node with this text (or containing it) is there, scrolling the lists to it. */
fun AdminRule.waitFor(text: String, substring: Boolean = false) = waitFor(shown(text, substring))

/** A text shown by the app (not typed in a field). */
fun shown(text: String, substring: Boolean = false) = hasText(text, substring = substring) and hasSetTextAction().not()

fun AdminRule.waitFor(matcher: SemanticsMatcher) {
    waitUntil(10_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() || scrolledTo(matcher) }
}

private fun AdminRule.scrolledTo(matcher: SemanticsMatcher): Boolean {
    val lists = onAllNodes(hasScrollToNodeAction())
    return (0 until lists.fetchSemanticsNodes().size).any { runCatching { lists[it].performScrollToNode(matcher) }.isSuccess }
}

/** Clicks the node with this text; of several, the last one: in a sheet or dialog, the one drawn over the screen. */
fun AdminRule.click(text: String, substring: Boolean = false) = click(shown(text, substring))

fun AdminRule.click(matcher: SemanticsMatcher) {
    waitFor(matcher)
    onAllNodes(matcher).onLast().scrolledIntoView()
    onAllNodes(matcher).onLast().performSemanticsAction(SemanticsActions.OnClick)
}

/** Clicks the button with this text in the dialog drawn over the screen. */
fun AdminRule.clickInDialog(text: String) = click(shown(text) and hasAnyAncestor(isDialog()))

/** Clicks the node with this content description (a switch, an icon button). */
fun AdminRule.clickDescribed(description: String) = click(hasContentDescription(description))

/** Waits (up to 10 s), letting the app run, until [check] holds (e.g. the stand-in's state shows a save). */
fun AdminRule.until(check: () -> Boolean) = waitUntil(10_000) { waitForIdle(); check() }

/** Types into the text field whose label is [label]. */
fun AdminRule.type(label: String, text: String) {
    val field = hasSetTextAction() and hasText(label)
    waitFor(field)
    onNode(field).scrolledIntoView()
    onNode(field).performTextReplacement(text)
}

/** The next action fetches the node again, as the list may have composed it anew while scrolling. */
fun SemanticsNodeInteraction.scrolledIntoView() = apply { runCatching { performScrollTo() } }

