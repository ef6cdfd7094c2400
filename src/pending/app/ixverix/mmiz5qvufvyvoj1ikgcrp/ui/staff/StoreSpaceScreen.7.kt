package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.AdminLoadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.sombaFieldColors
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StoreProductsTab(model: StoreSpaceViewModel) {
    // Runs once each time this tab enters composition. Pull-to-refresh calls the same load with
    // true.
    LaunchedEffect(Unit) { model.loadProducts() }
    // The query survives recreation. The selected product uses plain remember, so an open price
    // dialog closes on rotation.
    var searchQuery by rememberSaveable { mutableStateOf("") }
    var selectedProduct by remember { mutableStateOf<Product?>(null) }
    AdminLoadable(model.products, { model.loadProducts() }, "📦", "Aucun produit", "Marché Exemple ajoute les produits de votre magasin. Contactez-nous pour en ajouter.") { products ->
        val query = searchQuery.trim().lowercase()
        // The match is case-insensitive on the trimmed query. A blank or spaces-only query shows
        // every product.
        val visible = if (query.isEmpty()) products else products.filter { it.fullName.lowercase().contains(query) }
        // Counted over all products, not the filtered list, so the summary line does not change
        // while searching.
        val outCount = products.count { !it.inStock }
        androidx.compose.foundation.layout.Column(androidx.compose.ui.Modifier.fillMaxSize()) {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it.take(60) },
                modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp),
                placeholder = { Text("Rechercher un produit") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = sombaFieldColors(),
            )
            Text(
                text = "${products.size} produits · ${if (outCount == 0) "tout est en stock" else "$outCount en rupture"}",
                modifier = androidx.compose.ui.Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                color = Somba.muted,
                style = MaterialTheme.typography.labelMedium,
            )
            PullToRefreshBox(
                isRefreshing = model.refreshingProducts,
                onRefresh = { model.loadProducts(true) },
                modifier = androidx.compose.ui.Modifier.fillMaxSize(),
            ) {
                LazyColumn(modifier = androidx.compose.ui.Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One header per aisle, followed by that aisle's products
                    visible.groupBy { it.aisle }.forEach { (aisle, groupProducts) ->
                        item(key = "h-$aisle") { Text(aisle, modifier = androidx.compose.ui.Modifier.padding(start = 4.dp, top = 8.dp), color = Somba.green, style = MaterialTheme.typography.titleSmall) }
                        // Item keys must be unique across the whole list. Headers use "h-" plus
                        // the aisle and rows use the product id, so duplicate product ids would
                        // make LazyColumn throw. groupBy keeps aisles in the order they first
                        // appear in the filtered list.
                        items(groupProducts, key = { it.id }) { product -> storeProductRow(product, model) { selectedProduct = it } }
                    }
                    if (visible.isEmpty()) {
                        // Echoes the untrimmed text exactly as typed.
                        item { Text("Aucun produit ne correspond à « $searchQuery ».", modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(24.dp), color = Somba.muted) }
                    }
                }
            }
        }
    }
    // Sits outside AdminLoadable, so the dialog can stay open across reloads. Dismissing it clears
    // the selection.
    selectedProduct?.let { product -> PriceDialog(product, model, { selectedProduct = null }) }
}
