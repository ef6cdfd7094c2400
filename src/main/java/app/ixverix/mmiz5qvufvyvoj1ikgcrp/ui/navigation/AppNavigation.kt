package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

private val TABS = listOf(
    Tab("home", "Accueil", Icons.Outlined.Home, Icons.Filled.Home),
    Tab("cart", "Panier", Icons.Outlined.ShoppingCart, Icons.Filled.ShoppingCart),
    Tab("orders", "Commandes", Icons.Outlined.ReceiptLong, Icons.Filled.ReceiptLong),
    Tab("account", "Compte", Icons.Outlined.AccountCircle, Icons.Filled.AccountCircle),
)

/** The app's frame: the customer tabs. */
@Composable
fun AppNavigation() {
    var tab by rememberSaveable { mutableStateOf(TABS.first().route) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                TABS.forEach { t ->
                    NavigationBarItem(
                        selected = tab == t.route,
                        onClick = { tab = t.route },
                        icon = { Icon(if (tab == t.route) t.selectedIcon else t.icon, contentDescription = null) },
                        label = { Text(t.label) },
                    )
                }
            }
        },
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
            Text(TABS.first { it.route == tab }.label)
        }
    }
}
