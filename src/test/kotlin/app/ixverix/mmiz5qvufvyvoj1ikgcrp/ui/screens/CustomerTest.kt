package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.MainActivity
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.OrderItem
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Prescription
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.orderNumberOf
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.stubs.now
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.StandIn
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.scrolledIntoView
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import org.junit.Rule
import org.junit.rules.RuleChain
import org.robolectric.annotation.Config

/** The app started from MainActivity against the stand-in, signed in as [signedInAs] (a seed phone) or signed out. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class CustomerTest(signedInAs: String? = null) {
    val standIn = StandIn(signedInAs)
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * The activity's own instance, since the provider is scoped to compose.activity.
     */
    val vm: AppViewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    /**
     * Lets the app run to idle before each check and fails after 10 s.
     */
    fun until(check: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); check() }

    fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()

    /** Waits until a node matches [m], scrolling the lists to it when it is not composed yet. */
    fun show(m: SemanticsMatcher) = until {
        // A node not composed yet in a lazy list is reached by trying each scrollable list in
        // turn; a failed scroll counts as not found.
        has(m) || compose.onAllNodes(hasScrollToNodeAction()).let { lists ->
            lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(m) }.isSuccess }
        }
    }

    /**
     * Matches on a substring of the text.
     */
    fun waitFor(text: String) = show(hasText(text, substring = true))

    fun click(m: SemanticsMatcher) {
        show(m)
        // The first match, unlike the admin helpers, which take the last. The node is fetched
        // again after the scroll, as the list may have composed it anew.
        compose.onAllNodes(m)[0].scrolledIntoView()
        compose.onAllNodes(m)[0].performClick()
        compose.waitForIdle()
    }

    /** Waits for the start: the stores shown and, when signed in, the orders loaded. */
    fun started() {
        waitFor("Kin Marché")
        // Signed out, there are no orders to wait for.
        if (vm.isSignedIn) until { vm.orders is Loadable.Ready }
    }

    fun click(text: String) = click(hasText(text, substring = true))
    fun tap(description: String) = click(hasContentDescription(description))
    /**
     * isSelectable keeps the match on the navigation tab and not on a title with the same label.
     */
    fun tab(label: String) = click(hasText(label) and isSelectable())

    /** Types into the text field whose label or placeholder holds [label]. */
    fun type(label: String, text: String) {
        // The field's text holds its label or placeholder, so a substring is enough.
        val field = hasSetTextAction() and hasText(label, substring = true)
        show(field)
        compose.onAllNodes(field)[0].scrolledIntoView()
        compose.onAllNodes(field)[0].performTextReplacement(text)
        compose.waitForIdle()
    }

    /** An order of the seed customer put straight into the stand-in's state. */
    fun order(storeId: String = "kin-marche", status: String = "Reçue", prescription: Prescription? = null): Order {
        val s = standIn.state
        return synchronized(s) {
            val acc = s.accountByPhone(StandIn.CUSTOMER)!!
            val store = s.stores[storeId]!!
            val id = ++s.nextOrderId
            // The total is 25000 subtotal + 15000 fee = 40000, for one bag of rice.
            Order(
                id, store.id, store.name, customerName = acc.name, phone = acc.phone, commune = "Gombe", address = "12 avenue",
                landmark = "", paymentMethod = "M-Pesa", subtotal = 25000, deliveryFee = 15000, total = 40000, status = status,
                createdAt = now(), updatedAt = now(), userId = acc.id, number = orderNumberOf(id), kind = store.kind,
                items = listOf(OrderItem("riz-5kg", "Riz parfumé", "🍚", 25000, 1)), prescription = prescription,
            ).also { s.orders[id] = it }
        }
    }
}
