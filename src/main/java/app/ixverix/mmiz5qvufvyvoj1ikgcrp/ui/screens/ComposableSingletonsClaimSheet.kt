/*
 * Supplies fixed composable content for the claim sheet: an example placeholder sentence, a small
 * progress spinner and a cancel label.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Offers sample wording for what a claim might describe.
 */
internal val claimPlaceholder: @Composable () -> Unit = { Text("Ex. : il manquait 2 paquets de sucre") }

/**
 * Kept compact with a 20 dp size and a 2 dp stroke, and coloured Somba.onYellow.
 */
internal val claimProgressIndicator: @Composable () -> Unit = { CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = Somba.onYellow) }

/**
 * The muted colour and RowScope receiver suit a secondary, row-scoped content slot.
 */
internal val claimCancelLabel: @Composable (RowScope.() -> Unit) = { Text("Annuler", color = Somba.muted) }
