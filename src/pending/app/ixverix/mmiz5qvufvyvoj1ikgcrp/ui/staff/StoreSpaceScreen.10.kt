/*
 * Jetpack Compose UI for a store's staff space, with a dialog for setting a product's sale price
 * and a sales tab built from loaded order data. PriceDialog keeps its input text, busy flag and
 * error message in local state. It validates the input, then calls model.setPrice in a coroutine
 * and closes only when that call succeeds. StoreSalesTab renders inside OverviewLoadable once data
 * is available. It works out today's delivered orders and revenue from data.orders, takes the
 * seven-day figures straight from data.sales, and reloads through model.load(StaffLoad.Pull) on
 * pull-to-refresh.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.R
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import kotlinx.coroutines.launch

@Composable
private fun PriceDialog(product: Product, onDismiss: () -> Unit, model: StoreSpaceViewModel) {
    // The field starts from the current price, or is empty when the product has none.
    var text by remember { mutableStateOf(product.price?.toString() ?: "") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The text field keeps only digits, capped at nine, so this parse always fits in an Int; it
    // gives null only when the field is empty.
    val price = text.toIntOrNull()

    // Checks the input before touching the model: "49" or an empty field sets the error and
    // returns, while "50" goes on to setPrice.
    fun save(price: Int?) {
        if (price == null || price < 50) { error = "Indiquez un prix valide en FC (50 FC minimum)"; return }
        // Setting busy before the launch disables both buttons and ignores outside taps, so a
        // second save or dismissal cannot start while a request is pending.
        busy = true
        scope.launch {
            val result = model.setPrice(product, price)
            // The dialog closes only on success; on failure the exception message replaces the
            // title, and busy is cleared so the user can retry.
            if (result.isSuccess) onDismiss()
            result.exceptionOrNull()?.let { error = it.message }
            busy = false
        }
    }

    // The title shows the error if there is one, otherwise the formatted price as typed, otherwise
    // nothing; an error stays visible until a later save attempt replaces it.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(error ?: price?.let { fc(it) } ?: "") },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.filter { c -> c.isDigit() }.take(9) },
                label = { Text("Prix de vente en FC") },
                leadingIcon = { Icon(Icons.Outlined.Info, contentDescription = null, modifier = Modifier.size(16.dp)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text(stringResource(R.string.cancel)) }
        },
        confirmButton = {
            TextButton(
                onClick = { save(price) },
                enabled = !busy
            ) { Text(stringResource(R.string.validate)) }
        }
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StoreSalesTab(model: StoreSpaceViewModel) = OverviewLoadable(model) { data ->
    val delivered = data.orders.filter { order -> order.status == "Livrée" }
    // Only orders with status "Livrée" whose updatedAt passes isToday count toward today's
    // figures.
    val today = delivered.filter { order -> isToday(order.updatedAt) }
    // Today's revenue sums order subtotals, not delivery fees, and is zero when no orders qualify.
    val todayRevenue = today.sumOf { order -> order.subtotal }
    // The seven-day summary comes from the server-side sales figures rather than being recomputed
    // from the orders list.
    val revenue = data.sales
    PullToRefreshBox(
        isRefreshing = model.refreshing,
        onRefresh = { model.load(StaffLoad.Pull) },
        modifier = Modifier.fillMaxSize()
    ) {
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Text("Tableau des ventes", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text("Les montants s'affichent en FC. Les paiements wallet vous créditent dès la validation.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            item {
                Column(Modifier.fillMaxWidth().surfaceCard().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Autorité de l'espace", fontWeight = FontWeight.SemiBold)
                    Text("• Vous fixez le prix et la disponibilité de chaque produit validé.")
                    Text("• Vous ajustez le taux de livraison de votre espace selon la distance.")
                    Text("• Chaque commande livrée génère une commission visible dans le wallet diaspora.")
                }
            }
            item {
                Column(Modifier.fillMaxWidth().surfaceCard().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Ventes du jour", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    CustomerDetailRow("Chiffre d'affaires", fc(todayRevenue))
                    CustomerDetailRow("Commandes livrées", "${today.size}")
                    // A null average falls back to 0, and toInt drops any fraction, so an average
                    // of 1250.7 displays as 1250.
                    CustomerDetailRow("Prix de livraison moyen facturé", fc((deliveryBreakdown(data).averagePrice ?: 0).toInt()))
                }
            }
            item {
                Column(Modifier.fillMaxWidth().surfaceCard().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Résumé des 7 derniers jours", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    CustomerDetailRow("Produits vendus", "${revenue.unitsSold} unités")
                    CustomerDetailRow("Solde commission en attente", fc(revenue.pendingPayout))
                    CustomerDetailRow("Commission générée cumul", fc(revenue.totalCommission))
                }
            }
            item { Text("Livraisons du jour", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
            // Shows a placeholder card when nothing was delivered today; otherwise each order gets
            // its own card keyed by id, which requires ids to be unique within today's list.
            if (today.isEmpty()) item { StoreEmptyCard("Aucune livraison finalisée aujourd'hui.") }
            else items(today, key = { order -> order.id }) { order ->
                Column(Modifier.fillMaxWidth().surfaceCard().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OrderRow(order)
                    CustomerDetailRow("Prix enregistré", fc(order.deliveryFee))
                    // Shows "-" when the customer is null or has a blank name.
                    Text("Client : ${order.customer?.fullName.orEmpty().ifBlank { "-" }}")
                    // Only the first character of the payment code is uppercased; the rest is
                    // shown as stored.
                    Text("Paiement : ${order.paymentMethodCode.replaceFirstChar { c -> c.uppercase() }}")
                    Text("Adresse : ${order.address}")
                }
            }
        }
    }
}
