/*
 * Shows a driver two views of one order: a route card with an osmdroid map and a navigation
 * button, and a header that maps the order's status string to a step glyph, title and instruction.
 * The route card's only local state is a palette toggle that selects the map tiles. The factory
 * builds the MapView once, and later recompositions only swap its tile source in the update block.
 * Both composables only read the Order they are given and write nothing back to it.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.AdminStatusPill
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.openDirections
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

// This file holds the route card helpers of the driver order detail screen
// and the step header that tells the driver what to do next for an order.

@Composable
private fun DriverRouteCard(order: Order, ctx: Context) {
    // Starts false, so the first render uses the Dark palette. It survives recomposition but
    // resets when the card leaves composition, and flipping it recomposes the card so the update
    // block below runs.
    var togglePalette by remember { mutableStateOf(false) }
    // Kept as a separate name because the factory lambda's parameter shadows ctx; the markers,
    // openDirections and the toast all use this outer context.
    val context = ctx
    val palette = if (togglePalette) MapPalette.Light else MapPalette.Dark
    // The factory reads this value only when it runs, which is once, so later palette flips reach
    // the map through the update block instead.
    val tilesSource = palette.osmSource
    Card(shape = RoundedCornerShape(14.dp), elevation = CardDefaults.cardElevation(0.dp), colors = CardDefaults.cardColors(Color(0xFFFAF7F2)), modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth()) {
            AndroidView(
                factory = { ctx ->
                    MapView(ctx).apply {
                        setTileSource(tilesSource)
                        setMultiTouchControls(true)
                        // The zoom is fixed and not computed from the distance between the two
                        // points.
                        controller.setZoom(13.5)
                        // Draws a straight segment from the store to the delivery point, not a
                        // road route, in the same blue as the customer marker.
                        overlays.add(Polyline(this).apply { addPoint(GeoPoint(order.storeLatitude, order.storeLongitude)); addPoint(GeoPoint(order.deliveryLatitude, order.deliveryLongitude)); outlinePaint.color = 0xFF1E57D8.toInt(); outlinePaint.strokeWidth = 9f })
                        overlays.add(Marker(this).apply { position = GeoPoint(order.storeLatitude, order.storeLongitude); icon = makeSomMarker(context, Color(0xFFB77A00), "P") })
                        overlays.add(Marker(this).apply { position = GeoPoint(order.deliveryLatitude, order.deliveryLongitude); icon = makeSomMarker(context, Color(0xFF1E57D8), "C") })
                        // Centres on the arithmetic midpoint of the two coordinates; for example,
                        // a store at (4.30, 15.28) and a delivery at (4.34, 15.32) give a centre
                        // of (4.32, 15.30).
                        controller.setCenter(GeoPoint((order.storeLatitude+order.deliveryLatitude)/2, (order.storeLongitude+order.deliveryLongitude)/2))
                    }
                },
                update = { view ->
                    val requestedSource = palette.osmSource
                    if (view.tileProvider.tileSource != requestedSource) {
                        // Runs only when the requested source differs from the current one, so
                        // ordinary recompositions keep the cache. Clearing it first drops tiles
                        // already loaded under the previous palette before the new source is set.
                        view.tileProvider.clearTileCache()
                        view.setTileSource(requestedSource)
                    }
                },
                modifier = Modifier.height(210.dp).fillMaxWidth()
            )
            // Sits at the end edge of the column, just below the map; each tap switches between
            // Light and Dark.
            IconButton(onClick = { togglePalette = !togglePalette }, modifier = Modifier.align(Alignment.End)) {
                Icon(Icons.Filled.DarkMode, contentDescription = "Basculer la couleur de la carte")
            }
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Itinéraire complet", fontWeight = FontWeight.Black)
                ColorDot(Color(0xFF4CAF50), "Supermarché", order.storeName); ColorDot(Color(0xFF1E88E5), "Client", order.customerName)
                // Only the exact status "Motard en route" counts as picked up. Every other status,
                // including "Prête" and finished ones, takes the route through the store.
                val pickedUp = order.status == "Motard en route"
                val customerLabel = order.customerName
                val storeLabel = order.storeName
                // Once the order is picked up, route straight to the customer; otherwise go through the store first.
                val openRoute: () -> Boolean = {
                    if (pickedUp) {
                        openDirections(context, order.deliveryPoint, customerLabel)
                    } else {
                        // Passes the store point and label as extra arguments to openDirections
                        // after the delivery target.
                        openDirections(context, order.deliveryPoint, customerLabel, order.storePoint, storeLabel)
                    }
                }
                // openRoute returns a Boolean, and a false result shows a long toast asking the
                // driver to install Google Maps or check permissions.
                FilledTonalButton(
                    onClick = {
                        if (!openRoute()) {
                            Toast.makeText(
                                context,
                                "Google Maps n'a pas pu ouvrir la navigation. Installez Google Maps ou vérifiez les autorisations.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.filledTonalButtonColors(containerColor = Color(0xFFE9F2E1))
                ) { Icon(Icons.Filled.Map, null); Spacer(Modifier.width(8.dp)); Text("Navigation Google Maps", fontWeight = FontWeight.Bold) }
            }
        }
    }
}

@Composable
private fun StepHeader(order: Order) {
    // Unknown status strings fall to the last branch, step "1" with a preparation message. For
    // example, "Prête" with photoRequired true gives "Au magasin, prenez en photo le sac fermé,
    // puis donnez le numéro " followed by displayNumber.
    val (step, title, detail) = when (order.status) {
        "Prête" -> Triple("1", "Allez chez ${order.storeName}", "Au magasin, ${if (order.photoRequired) "prenez en photo le sac fermé, puis donnez" else "donnez"} le numéro ${order.displayNumber}.")
        "Motard en route" -> Triple("2", "Livrez ${order.customerName}", if (order.photoRequired) "Remettez les courses, prenez en photo le sac remis, puis saisissez le code à 4 chiffres du client en bas de cette page." else "Remettez les courses, puis saisissez le code à 4 chiffres du client en bas de cette page.")
        "Livrée" -> Triple("✓", "Commande livrée", "Rien d'autre à faire pour cette commande.")
        "Annulée" -> Triple("✕", "Commande annulée", "Ne récupérez pas et ne livrez pas cette commande. Rien à encaisser.")
        else -> Triple("1", "Préparation en cours", "${order.storeName} prépare la commande. Allez-y : ${if (order.photoRequired) "photo du sac fermé, puis donnez" else "donnez"} le numéro ${order.displayNumber}.")
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Somba.greenDark)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(48.dp).clip(CircleShape).background(Somba.yellow),
            contentAlignment = Alignment.Center
        ) {
            // Shows the step glyph from the when above: "1", "2", "✓" or "✕".
            Text(step, color = Somba.onYellow, fontSize = 22.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.width(14.dp))
        // The weight gives this column all the width left after the 48dp circle and the 14dp
        // spacer.
        Column(Modifier.weight(1f)) {
            // This reads isFinished, not the status branch above. For example, an unfinished
            // "Motard en route" order shows "ÉTAPE 2 SUR 2".
            val stepLabel = if (order.isFinished) "TERMINÉ" else "ÉTAPE $step SUR 2"
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight pushes the status pill to the end of the row, so a long label shrinks
                // before the pill does.
                Text(stepLabel, style = MaterialTheme.typography.labelSmall, color = Somba.yellow, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                AdminStatusPill(order.status)
            }
            Text(title, style = MaterialTheme.typography.titleLarge, color = Color.White)
            Text(detail, style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = .8f))
        }
    }
}
