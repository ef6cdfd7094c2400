/*
 * Holds two fixed composable lambdas for the cart screen's prescription controls. Each is a
 * top-level value, so every read returns the same lambda instance rather than a new one.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * The French content description gives screen readers a label for an icon that shows no text.
 */
internal val removePrescriptionIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Rounded.DeleteOutline, contentDescription = "Retirer l'ordonnance") }

/**
 * The RowScope receiver lets this fill a row-scoped content slot, with the label bold in
 * Somba.green.
 */
internal val editPrescriptionLabel: @Composable (RowScope.() -> Unit) = { Text("Modifier l'ordonnance", color = Somba.green, fontWeight = FontWeight.Bold) }
