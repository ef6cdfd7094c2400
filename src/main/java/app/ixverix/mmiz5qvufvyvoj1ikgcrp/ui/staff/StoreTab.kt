/*
 * Defines the four store tabs, each with a French label, an outlined icon and a rounded icon.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong as ReceiptLongRounded
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.rounded.Inventory2 as Inventory2Rounded
import androidx.compose.material.icons.outlined.Medication
import androidx.compose.material.icons.rounded.Medication as MedicationRounded
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.rounded.Payments as PaymentsRounded
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * icon is the outlined variant and selectedIcon is the rounded one, so each tab pairs two styles
 * of the same glyph.
 */
enum class StoreTab(val label: String, val icon: ImageVector, val selectedIcon: ImageVector) {
    /**
     * ReceiptLong comes from the auto-mirrored set, so it flips in right-to-left layouts, unlike
     * the other three icons.
     */
    Orders("Commandes", Icons.AutoMirrored.Outlined.ReceiptLong, Icons.AutoMirrored.Rounded.ReceiptLongRounded),
    Products("Produits", Icons.Outlined.Inventory2, Icons.Rounded.Inventory2Rounded),
    Sales("Ventes", Icons.Outlined.Payments, Icons.Rounded.PaymentsRounded),
    Requests("Demandes", Icons.Outlined.Medication, Icons.Rounded.MedicationRounded)
}
