/*
 * Defines the fixed back-office sections, each with a short label, a full title, an outlined icon,
 * a rounded selectedIcon and an optional add-action label.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.TwoWheeler
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material.icons.rounded.TwoWheeler
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Sections du back-office.
 * [label] est la version courte de [title] (ex. "Bilan").
 */
internal enum class AdminSection(
    val label: String,
    val title: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector,
    val addLabel: String?,
) {
    /**
     * Only Dashboard and Orders have a null addLabel, and Products, Stores, Drivers and Ads all
     * use "Ajouter", so any code reading addLabel must handle null.
     */
    Dashboard("Bilan", "Tableau de bord", Icons.Outlined.Insights, Icons.Rounded.Insights, null),
    Orders("Commandes", "Commandes", Icons.AutoMirrored.Outlined.ReceiptLong, Icons.AutoMirrored.Rounded.ReceiptLong, null),
    Products("Produits", "Produits", Icons.Outlined.Inventory2, Icons.Rounded.Inventory2, "Ajouter"),
    Stores("Magasins", "Magasins", Icons.Outlined.Storefront, Icons.Rounded.Storefront, "Ajouter"),
    Drivers("Livreurs", "Livreurs", Icons.Outlined.TwoWheeler, Icons.Rounded.TwoWheeler, "Ajouter"),
    /**
     * Apart from Dashboard, Ads is the only entry whose label differs from its title; the order of
     * declaration here fixes each ordinal and the order of entries.
     */
    Ads("Pub", "Publicités", Icons.Outlined.Campaign, Icons.Rounded.Campaign, "Ajouter"),
}
