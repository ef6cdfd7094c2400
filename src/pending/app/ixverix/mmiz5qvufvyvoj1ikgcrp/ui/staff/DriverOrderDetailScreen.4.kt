package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.FullMapDialog
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.MapPin
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.MapPreview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.YellowButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.rememberCommuneCenter
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.rememberMyPosition
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

@Composable
private fun DriverRouteCard(order: Order) {
    val context = LocalContext.current
    // Carte interne plein écran, sans appli extérieure.
    var mapOpen by rememberSaveable(order.id) { mutableStateOf(false) }
    // Only the exact status "Motard en route" counts as heading to the client; every other status
    // is treated as still going to the store.
    val toClient = order.status == "Motard en route"

    // Ma position en direct : au moins un repère sur la carte même quand le
    // client n'a pas placé d'épingle.
    val position = rememberMyPosition(true)
    // Centre de la commune quand le client n'a pas épinglé l'adresse : sert de
    // destination approximative.
    val communeFallback = if (order.deliveryPoint == null) {
        rememberCommuneCenter(order.cityId, order.cityName, order.commune)
    } else {
        null
    }

    // listOfNotNull drops missing points. The store pin disappears once heading to the client, and
    // a real home pin always wins over the commune marker.
    val pins = listOfNotNull(
        position.point?.let { MapPin("me", it, "🛵", Somba.greenDark) },
        order.storePoint?.takeIf { !toClient }?.let {
            MapPin("store", it, "🛒", Somba.green)
        },
        // Destination (client) : épingle précise si placée, sinon pastille
        // commune « 📍 = centre de <commune> ».
        order.deliveryPoint?.let { MapPin("home", it, "🏠", Somba.yellow) }
            ?: communeFallback?.let { MapPin("commune", it, "📍", Somba.yellow) },
    )
    // The ETA targets the client pin, or the commune centre if there is none, while heading to the
    // client, and the store otherwise. If there is no target, it stays null.
    val etaTarget = if (toClient) order.deliveryPoint ?: communeFallback else order.storePoint
    // Without a live position or a target, there is no ETA, and the summary leaves out its "~N min
    // ·" prefix.
    val eta = position.point?.let { me -> etaTarget?.let { me.etaMinutesTo(it) } }

    // Blank parts are skipped, so an empty address gives "Commune, Ville" rather than a leading ",
    // ".
    val clientAddress =
        listOf(order.address, order.commune, order.cityName).filter(String::isNotBlank).joinToString(", ")
    val storeAddress =
        listOf(order.storeName, order.storeAddress, order.storeCommune, order.cityName)
            .filter(String::isNotBlank).joinToString(", ")
    // Inside the lambda, the call goes to the five-argument launchRoute function, not to this
    // local value.
    val launchRoute = { launchRoute(toClient, context, order, clientAddress, storeAddress) }

    // Example: a 7-minute ETA to a pinned client gives "Client à ~7 min · 🏠 Position exacte du
    // client."
    val summary = buildString {
        eta?.let {
            append(if (toClient) "Client à ~" else "Magasin à ~")
            append("$it min · ")
        }
        append(
            when {
                // The no-pin branches come first, so the "exact position" text appears only when
                // the client actually placed a pin.
                order.deliveryPoint == null && communeFallback != null ->
                    "📍 = centre de ${order.commune} (pas d'épingle) : suivez " +
                        "l'adresse et le repère."
                order.deliveryPoint == null -> "Le client n'a pas placé d'épingle : " +
                    "suivez l'adresse et le repère."
                toClient -> "🏠 Position exacte du client."
                else -> "🛒 Magasin puis 🏠 client."
            },
        )
    }

    Card(shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // With no pin, the map zooms out to 12 around the city centre.
            MapPreview(
                pins = pins,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(190.dp)
                    .clickable { mapOpen = true },
                zoom = if (pins.isEmpty()) 12.0 else 15.0,
                fallbackCenter = SombaConfig.cityCenter(order.cityId),
            )
            Text(summary, color = Somba.muted, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 4.dp))
            // Sans permission ou position indisponible : proposer de l'activer.
            if (!(position.hasPermission && position.problem == null)) {
                TextButton(onClick = position.request, contentPadding = PaddingValues(horizontal = 4.dp)) {
                    Icon(Icons.Rounded.MyLocation, contentDescription = null,
                        modifier = Modifier.size(18.dp), tint = Somba.green)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        if (!position.hasPermission) "Afficher ma position sur la carte" else position.problem ?: "",
                        color = Somba.green,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
            YellowButton(
                if (toClient) "Itinéraire vers le client" else "Itinéraire magasin puis client",
                onClick = { launchRoute() }, modifier = Modifier.fillMaxWidth(),
                icon = { Text("🧭") },
            )
        }
    }

    // mapOpen is keyed by order.id, so it closes for a different order and survives recreation.
    if (mapOpen) {
        val who = if (toClient) order.customerName else order.storeName
        FullMapDialog(
            title = order.displayNumber,
            subtitle = (if (toClient) "Livrer " else "Récupérer chez ") + who,
            pins = pins,
            onClose = { mapOpen = false },
            fallbackCenter = SombaConfig.cityCenter(order.cityId),
        ) {
            Text(clientAddress, color = Somba.ink, style = MaterialTheme.typography.bodyMedium)
            Text("Repère : ${order.landmark}", color = Somba.muted, style = MaterialTheme.typography.bodySmall)
            YellowButton(
                "Itinéraire",
                onClick = { launchRoute() }, modifier = Modifier.fillMaxWidth(),
                icon = { Text("🧭") },
            )
        }
    }
}
