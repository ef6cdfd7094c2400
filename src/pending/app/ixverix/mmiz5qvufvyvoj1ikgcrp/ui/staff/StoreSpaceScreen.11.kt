package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreSales
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Adds the sales tab's items in a fixed order: hero, tiles, reviews, ads, then recent orders.
 */
private fun LazyListScope.storeSalesTabContent(
    model: StoreSpaceViewModel,
    orders: List<Order>,
    sales: StoreSales,
    todaySales: Int,
    todayOrders: List<Order>
) {
    item(key = "hero") {
        Card(
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Somba.Green)
        ) {
            Box {
                // The tinted circle is declared before the Column so the text draws on top of it.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(140.dp)
                        .clip(CircleShape)
                        .background(Somba.Yellow.copy(alpha = 0.16f))
                )
                Column(modifier = Modifier.padding(20.dp)) {
                    Text(
                        "Total des ventes livrées",
                        style = MaterialTheme.typography.labelLarge,
                        color = Somba.Yellow
                    )
                    Text(
                        fc(sales.sales),
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Black,
                        color = Color.White,
                        maxLines = 1
                    )
                    Text(
                        "${sales.deliveredOrders} commande${if (sales.deliveredOrders > 1) "s" else ""} livrée${if (sales.deliveredOrders > 1) "s" else ""}",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.White.copy(alpha = 0.8f)
                    )
                }
            }
        }
    }

    item(key = "tiles") {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Both tiles take weight 1f, so they split the row width equally.
            SalesTile(
                title = "Aujourd'hui",
                value = fc(todaySales),
                subtitle = "${todayOrders.size} livrée${if (todayOrders.size > 1) "s" else ""}",
                modifier = Modifier.weight(1f)
            )
            SalesTile(
                title = "Net pour vous",
                value = fc(sales.net),
                subtitle = "Après commission ${(sales.commissionRate * 100).toInt()} % (${fc(
                    sales.commission
                )})",
                modifier = Modifier.weight(1f),
                highlighted = true
            )
        }
    }

    // ===== Reviews =====
    model.reviews?.let { r ->
        item(key = "reviews") { StaffReviewsCard(r, "Avis de vos clients", showCta = false) }
    }
    // ===== Ads =====
    model.ads?.let { adsList ->
        item(key = "ads-h") {
            Text(
                "TES PUBLICITÉS",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 4.dp, bottom = 4.dp)
            )
        }
        // A null ads list hides the whole section, header included; an empty one keeps the header
        // and shows the placeholder card.
        if (adsList.isEmpty()) {
            item(key = "ads-empty") { EmptyAdsCard() }
        } else {
            // Ad keys get an "ad-" prefix because ads and orders share one lazy list, where every
            // key must be unique; order ids are used raw below.
            items(adsList, key = { "ad-" + it.id }) { ad -> AdCardCompact(ad) }
        }
    }

    item(key = "h") {
        Text("COMMANDES RÉCENTES", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(horizontal = 4.dp))
    }
    if (orders.isEmpty()) {
        item(key = "empty") { EmptyCard(Icons.Default.ShoppingBag, "Aucune commande livrée pour le moment.") }
    } else {
        items(orders, key = { it.id }) { order -> SalesOrderCard(order) }
    }
}
