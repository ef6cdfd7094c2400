package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.sombaSwitchColors
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ProductThumb
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

@Composable
private fun StoreProductRow(product: Product, busy: Boolean, onEditPrice: () -> Unit, onStock: (Boolean) -> Unit) {
    Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            ProductThumb(product, 52.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all leftover width, so long names wrap or ellipsize
            // instead of pushing the switch off the row.
            Column(Modifier.weight(1f)) {
                Text(product.fullName, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    color = if (product.inStock) Somba.ink else Somba.muted)
                // Modifier order matters: the top padding sits outside the pill, clip comes before
                // background and clickable so the fill and ripple are round, and the last padding
                // is inside the tap area.
                Row(
                    Modifier.padding(top = 4.dp).clip(CircleShape).background(Somba.greenSoft)
                        .clickable(onClick = onEditPrice).padding(horizontal = 10.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(fc(product.price), style = MaterialTheme.typography.labelLarge, color = Somba.green, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(6.dp))
                    Icon(Icons.Rounded.Edit, "Modifier le prix", Modifier.size(14.dp), tint = Somba.green)
                }
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The switch shows product.inStock and passes the requested value to onStock, so
                // it moves only once the caller supplies an updated product.
                Switch(checked = product.inStock, onCheckedChange = onStock, enabled = !busy, colors = sombaSwitchColors())
                Text(if (product.inStock) "En stock" else "Rupture",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (product.inStock) Somba.green else MaterialTheme.colorScheme.error)
            }
        }
    }
}
