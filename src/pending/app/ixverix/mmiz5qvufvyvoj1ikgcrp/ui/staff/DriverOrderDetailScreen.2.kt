/*
 * Shows one delivery order to the driver as a single scrolling column. The sections depend on the
 * status string and a few order flags. Before pickup, the driver sees the hand-over number and, if
 * required, the bag photo. Once the status is "Motard en route", the prescription and delivery
 * photo steps and the customer code entry appear in a fixed order of gates. Once the order is
 * delivered or cancelled, the screen collapses to a summary card. DriverOrderBody builds
 * photo-capture launchers from DriverPhotoActions and passes them to the photo steps.
 * DeliveryCodeEntry turns a scanned QR or typed digits into a 5-digit code and sends it through
 * onDeliver inside HandOverGuard.performLocked. MoneyBlock works out what the driver collects and
 * earns.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.*
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ORDER_TYPE_MEDICAL_VISIT
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.shortDate
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.BagPhotoStep
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.DriverLoyaltyCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.DriverPhotosSection
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.OptionalDeliveryPhoto
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.rememberPhotoCapture
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.whatsappNumber
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens.formatPhone
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import kotlinx.coroutines.launch

/**
 * Detail de livraison du motard, en 2 ETAPES :
 *  1) recuperer le sac au magasin (photo du sac si elle est demandee) ;
 *  2) livrer : remettre la commande, saisir le code du client.
 */
@Composable
private fun DriverOrderBody(
    order: Order,
    supportPhone: String,
    onDeliver: suspend (String) -> Result<Order>,
    onBack: () -> Unit,
    actions: DriverPhotoActions
) {
    // The context is only used to open the external maps and WhatsApp links from the delivery
    // block.
    val context = LocalContext.current
    // Each launcher sends the captured photo to an upload callback tagged with a kind. The
    // "pickup" and "delivery" tags are the same strings checked against actions.sendingKinds
    // below, so each photo step shows its own upload spinner. The prescription launcher goes
    // straight to onRxOriginal, and the retake launcher calls onRetake with "delivery".
    val capturePickup = rememberPhotoCapture({ actions.onUpload("pickup", it) }, actions.onError)
    val captureDelivery = rememberPhotoCapture({ actions.onUpload("delivery", it) }, actions.onError)
    val captureRx = rememberPhotoCapture(actions.onRxOriginal, actions.onError)
    val captureDeliveryRetake = rememberPhotoCapture({ actions.onRetake("delivery", it) }, actions.onError)
    // This uses rememberSaveable keyed on order.id. The items toggle therefore survives a
    // configuration change but starts collapsed again when a different order is shown.
    var showItems by rememberSaveable(order.id) { mutableStateOf(false) }
    val prescription = order.prescription
    // Le code du client reste verrouille tant que l'ordonnance originale n'est pas photographiee
    val needRxPhoto = prescription != null && prescription.needOriginal && prescription.originalCount == 0
    // The status is matched by exact string. Any status other than this one, "Livrée" or a
    // cancelled order counts as the pickup phase, for example "Prête" or "En préparation".
    val inDelivery = order.status == "Motard en route"
    // Seul un ARRET DEFINITIF (livree / annulee) replie la fiche en
    // recapitulatif.
    val cancelled = order.isCancelled
    // "Finished" wins over every other state. It hides the route card, the hand-over block, the
    // customer contact buttons and the code entry.
    val finished = order.status == "Livrée" || cancelled
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding()
        .padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        StepHeader(order)
        if (!finished) {
            // Carte d'itineraire dans l'app, trajet Officine → Client.
            DriverRouteCard(order)
        }
        // The card colour, icon, title and detail line all branch on the same cancelled flag.
        if (finished) {
            // Recapitulatif : livree (avec le pourboire) ou annulee
            val done = if (cancelled) Somba.Red else Somba.Green
            Card(shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = done)) {
                Column(Modifier.fillMaxWidth().padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(if (cancelled) Icons.Rounded.Block else Icons.Rounded.CheckCircle, null,
                        tint = if (cancelled) Color.White else Somba.Yellow, modifier = Modifier.size(56.dp))
                    Spacer(Modifier.height(8.dp))
                    Text(if (cancelled) "Commande annulée" else "Livraison terminée", color = Color.White,
                        style = MaterialTheme.typography.titleLarge)
                    // A cancelled order uses cancelledAt and falls back to updatedAt when that is
                    // null. The cancel reason is appended only when it is non-null. A delivered
                    // order appends the tip only when it is above zero.
                    Text(
                        if (cancelled) "Annulée ${shortDate(order.cancelledAt ?: order.updatedAt)}" +
                            (order.cancelReason?.let { " · $it" } ?: "")
                        else "Livrée ${shortDate(order.updatedAt)}" +
                            (if (order.tip > 0) " · pourboire ${fc(order.tip)}" else ""),
                        color = Color.White.copy(alpha = .8f), style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(14.dp))
                    // This button is the only navigation action inside the summary card.
                    Button(onBack, shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Somba.Yellow, contentColor = Somba.OnYellow)) {
                        Text("Retour aux commandes", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // ── Etape 1 (en attente) : photo du sac + numero a donner au magasin.
        val needBag = order.photoRequired
        // The hand-over block only appears before pickup. Its hint is passed only while no pickup
        // photo exists, and becomes null after the first one. The bag-photo slot is passed only
        // when order.photoRequired is set. Its busy flag is true while "pickup" is in
        // sendingKinds.
        if (!inDelivery && !finished) {
            // Numero a donner au magasin pour la remise du sac
            HandOverNumberBlock(
                order.displayNumber,
                if (order.pickupPhotos.isEmpty()) "Obligatoire : vérifiez le sac, fermez-le, prenez-le en photo, puis donnez le numéro au magasin." else null,
                if (needBag) { { BagPhotoStep("Prendre la photo du sac", order.pickupPhotos, "pickup" in actions.sendingKinds, capturePickup, onDelete = actions.onDelete, busyIds = actions.deletingIds) } } else null
            )
        }
        // The store block title switches to past tense once the bag has been collected or the
        // order is finished.
        InfoBlock(Icons.Rounded.Storefront,
            if (inDelivery || finished) "Récupérée chez" else "Étape 1 · Récupérer chez",
            Somba.Green, Somba.GreenSoft) {
            Text(order.storeName, style = MaterialTheme.typography.titleMedium, color = Somba.Ink)
            // Blank parts are dropped before joining. Example: address "" and commune "Centre"
            // give "Centre". If both are blank, the placeholder text is shown instead.
            Text(listOf(order.storeAddress, order.storeCommune).filter { it.isNotBlank() }
                .joinToString(", ").ifBlank { "Adresse du magasin non renseignée" },
                style = MaterialTheme.typography.bodyMedium, color = Somba.Muted)
            if (!inDelivery && !finished) {
                // Only "Prête" and "En préparation" get their own message. Every other
                // pickup-phase status reads as not yet started.
                Text(when (order.status) {
                    "Prête" -> "✅ La commande est prête au magasin"
                    "En préparation" -> "⏳ Le magasin prépare la commande"
                    else -> "⏳ Le magasin n'a pas encore commencé"
                }, style = MaterialTheme.typography.labelMedium, color = Somba.Green,
                    modifier = Modifier.padding(top = 4.dp))
                // This note appears only when no bag photo is required, matching the
                // OptionalDeliveryPhoto step shown later during delivery.
                if (!order.photoRequired) {
                    Text("📷 À la livraison, vous pourrez prendre une photo (facultatif)",
                        style = MaterialTheme.typography.bodySmall, color = Somba.Muted)
                }
            }
        }
        InfoBlock(Icons.Rounded.LocationOn, "Étape 2 · Livrer à", Somba.OnYellow, Somba.YellowSoft) {
            Text(order.customerName, style = MaterialTheme.typography.titleMedium, color = Somba.Ink)
            // City and commune are joined with " · " after dropping blanks, and the street address
            // is always appended after them.
            Text("${listOf(order.cityName, order.commune).filter { it.isNotBlank() }.joinToString(" · ")} · ${order.address}",
                style = MaterialTheme.typography.bodyMedium, color = Somba.Ink)
            Text("Repère : ${order.landmark}", style = MaterialTheme.typography.bodyMedium, color = Somba.Muted)
            // The payer line needs both forOther and a non-blank payerName.
            if (order.forOther && order.payerName.isNotBlank()) {
                Text("Commande offerte par ${order.payerName}",
                    style = MaterialTheme.typography.labelLarge, color = Somba.OnYellow,
                    modifier = Modifier.padding(top = 4.dp))
            }
            if (!finished) {
                Spacer(Modifier.height(8.dp))
                Text(formatPhone(order.phone), style = MaterialTheme.typography.labelLarge, color = Somba.Ink)
                // Cote a cote. Le bouton WhatsApp se grise si le numero du client
                // n'est pas joignable sur WhatsApp.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The maps query is built from the address and city only; the commune and
                    // landmark are not included.
                    FilledTonalButton({ openExternal(context, mapsUrlForAddress(
                            "${order.address}, ${order.cityName}")) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = Somba.Green, contentColor = Color.White),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)) {
                        Icon(Icons.Rounded.Map, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Itinéraire", fontWeight = FontWeight.Bold)
                    }
                    // The button is enabled only when whatsappNumber returns a non-null value for
                    // the customer phone. Both buttons share the row equally through weight(1f).
                    FilledTonalButton({ openExternal(context, whatsappUrl(order.phone,
                            "Bonjour ! Je suis votre livreur. Je suis en route.")) },
                        enabled = whatsappNumber(order.phone) != null,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = Color(0xFF1FA855), contentColor = Color.White),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)) {
                        Icon(Icons.Rounded.Chat, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("WhatsApp", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // The money block is shown in every state, including finished and cancelled orders.
        MoneyBlock(order)

        // Detail des articles (masque pour une commande pharmacie)
        if (order.isPharmacy) {
            // Pharmacy orders get a locked block with an empty body in place of the item list, so
            // the driver never sees their items.
            InfoBlock(Icons.Rounded.Lock, "Commande pharmacie", Somba.Green, Somba.GreenSoft) {}
        } else {
            TextButton(onClick = { showItems = !showItems }, contentPadding = PaddingValues(0.dp)) {
                Text(if (showItems) "Masquer le détail" else "Voir le détail de la commande")
            }
            // AnimatedVisibility animates the list in and out when showItems changes.
            AnimatedVisibility(showItems) { OrderItemsList(order.items, false) }
        }

        // The loyalty card is hidden only for cancelled orders; delivered orders still show it.
        if (!cancelled) DriverLoyaltyCard(order)

        // This card stays visible after pages are uploaded, as long as needOriginal holds, so
        // extra pages can be added. The separate needRxPhoto check below decides whether the code
        // is still locked.
        if (inDelivery && !order.codeBlocked && prescription != null && prescription.needOriginal) {
            // "rx" is the upload kind that marks a prescription upload in progress.
            val sendingRx = "rx" in actions.sendingKinds
            Card(shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Photo de l'ordonnance originale", style = MaterialTheme.typography.titleMedium,
                        color = Somba.Ink)
                    // Example: a count of 1 gives "1 photo envoyée", and a count of 3 gives "3
                    // photos envoyées".
                    Text(
                        if (prescription.originalCount > 0)
                            "✅ ${prescription.originalCount} photo${if (prescription.originalCount > 1) "s" else ""} envoyée${if (prescription.originalCount > 1) "s" else ""}. Rendez l'ordonnance au client."
                        else
                            "Obligatoire : chez le client, demandez l'ordonnance papier, prenez-la en photo, puis rendez-la-lui.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (prescription.originalCount > 0) Somba.Green else Somba.Muted)
                    // The button is disabled while an "rx" upload runs, so the same photo cannot
                    // be sent twice. Its colours turn soft once at least one page exists.
                    Button(captureRx, Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(16.dp),
                        enabled = !sendingRx,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (prescription.originalCount > 0) Somba.GreenSoft
                            else Somba.Green,
                            contentColor = if (prescription.originalCount > 0) Somba.GreenDark
                            else Color.White
                        )) {
                        if (sendingRx) CircularProgressIndicator(Modifier.size(20.dp),
                            color = Somba.Yellow, strokeWidth = 2.dp)
                        else Icon(Icons.Rounded.PhotoCamera, null)
                        Spacer(Modifier.width(8.dp))
                        Text(if (prescription.originalCount > 0) "Ajouter une page"
                        else "Photographier l'ordonnance", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // Etape 2 : photo du sac remis au client.
        if (inDelivery && !order.codeBlocked && order.photoRequired) {
            // This required delivery photo shares the "delivery" upload kind and launcher with the
            // optional delivery photo below. The two are mutually exclusive through photoRequired.
            BagPhotoStep("Photo du sac remis au client", order.deliveryPhotos,
                "delivery" in actions.sendingKinds, captureDelivery,
                hint = "Obligatoire : prenez en photo le sac au moment où vous le remettez. Le code du client s'ouvre ensuite.",
                onDelete = actions.onDelete, busyIds = actions.deletingIds)
        }
        // Finished orders list every order photo in one card, and only when at least one exists.
        if (finished && order.photos.isNotEmpty()) {
            Card(shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                DriverPhotosSection(order.photos, Modifier.padding(16.dp))
            }
        }
        // When no photo is required, the driver may still take a delivery photo. This step also
        // gets the retake launcher, which the required step does not.
        if (inDelivery && !order.codeBlocked && !order.photoRequired) {
            OptionalDeliveryPhoto(order.deliveryPhotos, "delivery" in actions.sendingKinds, captureDelivery, captureDeliveryRetake)
        }

        // Remise au client : saisie du code, ou ce qui l'empeche encore.
        when {
            // Branches are tried top to bottom and the first match wins. Example: codeBlocked true
            // with the prescription still missing shows only BlockedBlock.
            finished -> { }  // etat final : rien a saisir

            // A blocked code replaces all entry, whatever the photo state.
            inDelivery && order.codeBlocked ->
                BlockedBlock(supportPhone)

            // Une ordonnance originale non envoyee passe avant la photo du sac.
            inDelivery && needRxPhoto ->
                Text("🔒 Le code du client s'ouvre après la photo de l'ordonnance originale.",
                    style = MaterialTheme.typography.bodyMedium, color = Somba.Muted)
            // The bag-photo lock is checked only after the prescription lock, so the driver meets
            // the two locks one at a time.
            inDelivery && order.photoRequired && order.deliveryPhotos.isEmpty() ->
                Text("🔒 Le code du client s'ouvre ici dès que la photo du sac remis est envoyée.",
                    style = MaterialTheme.typography.bodyMedium, color = Somba.Muted)
            // This branch is reached only in delivery, when the code is not blocked, no
            // prescription page is missing, and either no photo is required or at least one
            // delivery photo exists.
            inDelivery ->
                DeliveryCodeEntry(order, onDeliver)

            else -> {
                // This is the pickup-phase text. The numbered two-step wording is used only when a
                // bag photo is required.
                Text((if (order.photoRequired) "Au magasin : 1) photo du sac fermé, 2) donnez le numéro ${order.displayNumber}."
                    else "Au magasin, donnez le numéro ${order.displayNumber}.") +
                    " Le magasin le saisit pour confirmer la remise du sac, puis l'étape 2 s'ouvre ici automatiquement.",
                    style = MaterialTheme.typography.bodyMedium, color = Somba.Muted)
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * The header shows the course number and a state subtitle, plus a pulsing tier badge for
 * non-"NONE" tiers.
 */
@Composable
private fun StepHeader(order: Order) {
    val inDelivery = order.status == "Motard en route"
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Course #${order.displayNumber}", style = MaterialTheme.typography.titleLarge, color = Somba.Ink)
            Text(when {
                // "Livrée" is checked before isCancelled, so a delivered order always reads as
                // delivered.
                order.status == "Livrée" -> "✅ Livrée"
                order.isCancelled -> "❌ Commande annulée"
                // The pickup line formats the distance to one decimal with the default locale, so
                // 3.456 km shows as "3.5" or "3,5". It also states whether the bag is ready to
                // deliver or still to collect.
                inDelivery -> "🛵 Étape 2 sur 2 : livrer et remettre la commande"
                else -> "${order.status} · ${"%.1f".format(order.distanceKm)} km · ${if (order.canOpenBag) "sac prêt à livrer" else "👜 sac à retirer"}"
            }, style = MaterialTheme.typography.bodyMedium, color = Somba.Muted)
        }
        // Any tier value other than "VIP" or "GOLD" falls through to the Élite label and colour.
        if (order.persoTier != "NONE") {
            // The scale is only used to pick the pulse range. VIP (1.0) and GOLD (0.85) pulse
            // between 0.95 and 1.05; every other tier (0.72) pulses between 0.92 and 1.08.
            val (labelF, scale) = when (order.persoTier) {
                "VIP" -> "👑 VIP" to 1.0f
                "GOLD" -> "🚀 Prioritaire" to 0.85f
                else -> "⭐ Élite" to 0.72f
            }
            // The infinite transition runs for as long as the badge is composed. Each direction
            // takes 700 ms and then reverses.
            val infiniteTransition = androidx.compose.animation.core.rememberInfiniteTransition(label = "perso")
            val pulseScale by infiniteTransition.animateFloat(
                initialValue = if (scale > 0.8f) 0.95f else 0.92f,
                targetValue = if (scale > 0.8f) 1.05f else 1.08f,
                animationSpec = androidx.compose.animation.core.infiniteRepeatable(
                    animation = androidx.compose.animation.core.tween(700),
                    repeatMode = androidx.compose.animation.core.RepeatMode.Reverse
                ),
                label = "pulse"
            )
            // Scaling in graphicsLayer changes only the drawing, not the measured size, so the
            // pulse never shifts the header layout.
            Surface(Modifier.padding(start = 8.dp).graphicsLayer {
                scaleX = pulseScale; scaleY = pulseScale
            }, color = when (order.persoTier) {
                "VIP" -> Color(0xFFD4AF37); "GOLD" -> Color(0xFFFF5722); else -> Color(0xFF1E88E5)
            }, contentColor = Color.White, shape = RoundedCornerShape(8.dp)) {
                Text(labelF, Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                    style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Carte de navigation DANS L'APP : position du motard, tracé ORS,
 * départ / arrivée. Réglages d'affichage : tracé, position, auto-rafraîchissement.
 */
@Composable
private fun DriverRouteCard(order: Order) {
    // These display settings use plain remember, so they reset to their defaults when the card
    // leaves composition.
    val ctx = LocalContext.current
    var autoRefresh by remember { mutableStateOf(false) }
    var showRoute by remember { mutableStateOf(true) }
    var showDriver by remember { mutableStateOf(true) }
    // Turning auto-refresh on also passes the change to RouteAutoRefresh.setEnabled and asks for
    // location permission. Turning it off only disables it and asks for nothing.
    fun setAutoRefresh(v: Boolean) {
        autoRefresh = v
        app.ixverix.delivery.util.RouteAutoRefresh.setEnabled(ctx, v)
        if (v) app.ixverix.delivery.util.RouteAutoRefresh.requestLocationPermission(ctx)
    }
    // expanded is handed to MapSheet together with its toggle callback, which writes it back here.
    var expanded by remember { mutableStateOf(false) }
    // MapSheet owns the toggles and supplies the autoFit flag to the content lambda, which
    // forwards it to the map.
    MapSheet(showRoute = showRoute, showDriver = showDriver, autoRefresh = autoRefresh,
        expanded = expanded, onToggleRoute = { showRoute = it },
        onToggleDriver = { showDriver = it },
        onToggleAutoRefresh = { setAutoRefresh(it) },
        onToggleExpanded = { expanded = it }) { autoFit ->
            val trailLive = order.driverTrail.map {
                // The driver's trail points are copied one by one into the map's point type.
                app.ixverix.delivery.ui.components.TrailPointGeo(it.lat, it.lng) }
            // The store is the start, labelled "Officine", and the drop-off is the end, labelled
            // "Client". A driver marker is added only when both driver coordinates are non-null.
            app.ixverix.delivery.ui.components.RouteMap(
                start = app.ixverix.delivery.ui.components.Geo(order.storeLat, order.storeLng, "Officine"),
                end = app.ixverix.delivery.ui.components.Geo(order.dropLat, order.dropLng, "Client"),
                steps = order.journey.map { app.ixverix.delivery.ui.components.RouteStepGeo(it.lat, it.lng, it.label) },
                orsPath = order.orsPath.map { app.ixverix.delivery.ui.components.PathPoint(it.lat, it.lng) },
                trail = trailLive,
                driver = if (order.driverLat != null && order.driverLng != null)
                    app.ixverix.delivery.ui.components.Geo(order.driverLat, order.driverLng, "Toi") else null,
                showRoute = showRoute, showPositions = showDriver, autoFit = autoFit)
        }
}

/**
 * This block shows what the customer pays and the driver's gain, both derived from the order
 * totals.
 */
@Composable
private fun MoneyBlock(order: Order) {
    // With paysDelivery, the gain is whatever the total holds beyond basket and extras, plus the
    // tip. Example: total 12000, subtotal 9000, extras 1000 and tip 500 give 2500. Otherwise it is
    // the fee minus driverShare, floored at zero, plus the tip. Example: fee 2000, share 2500 and
    // tip 500 give 500.
    val driverReceives = if (order.paysDelivery) {
        order.total - order.subtotal - order.extraTotal + order.tip
    } else {
        (order.deliveryFee - order.driverShare).coerceAtLeast(0.0) + order.tip
    }
    InfoBlock(Icons.Rounded.Wallet, "Sur place · À remettre au client", Somba.SurfacePress, Somba.OnYellow) {
        Row(Modifier.fillMaxWidth()) {
            Text("Panier", color = Somba.Muted, modifier = Modifier.weight(1f))
            Text(fc(order.subtotal + order.extraTotal), fontWeight = FontWeight.Bold)
        }
        Row(Modifier.fillMaxWidth()) {
            Text(if (order.paysDelivery) "Livraison à payer" else "Livraison offerte",
                color = Somba.Muted, modifier = Modifier.weight(1f))
            // The delivery line uses the same difference as the gain formula, but without the tip.
            Text(if (order.paysDelivery) fc(order.total - order.subtotal - order.extraTotal) else "GRATUITE",
                fontWeight = FontWeight.Bold)
        }
        HorizontalDivider(Modifier.padding(vertical = 6.dp), color = Somba.SurfacePress)
        Row(Modifier.fillMaxWidth()) {
            Text("Total", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // When delivery is free, the total shown excludes the delivery fee and equals basket
            // plus extras.
            Text(fc(if (order.paysDelivery) order.total else order.subtotal + order.extraTotal),
                fontWeight = FontWeight.Bold, color = Somba.Ink)
        }
        // Any payment method other than the exact string "cash" is treated as already paid. The
        // proof block appears only when a proof is present.
        if (order.paymentMethod != "cash") {
            Spacer(Modifier.height(6.dp))
            if (order.paymentProof.isNotBlank()) { PaymentProofBlock(order.paymentProof) }
            Text("Commande déjà payée — ne pas encaisser.", style = MaterialTheme.typography.labelMedium,
                color = Somba.Green)
        } else {
            Spacer(Modifier.height(6.dp))
            Text("💵 Paiement : Espèces à la livraison.", fontWeight = FontWeight.Bold, color = Somba.OnYellow)
            // The expected cash amount matches the total shown above.
            val expect = if (order.paysDelivery) order.total else order.subtotal + order.extraTotal
            val changeFor = order.changeFor
            // Example: expect 10000 and changeFor 20000 shows 10000 to give back. A value of -1
            // means exact change was asked for. Any other value at or below expect, including 0,
            // means no change is needed.
            if (changeFor > expect) {
                Text("Le client paie avec ${fc(changeFor)} (monnaie à rendre : ${fc(changeFor - expect)}).",
                    color = Somba.Muted)
            } else if (changeFor == -1) {
                Text("Appoint demandé.", color = Somba.Muted)
            } else {
                Text("Monnaie non nécessaire.", color = Somba.Muted)
            }
        }
        Spacer(Modifier.height(8.dp))
        HorizontalDivider(color = Somba.SurfacePress)
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth()) {
            Icon(Icons.Rounded.TwoWheeler, null, tint = Somba.Green, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Text("Votre gain : ${fc(driverReceives)}", fontWeight = FontWeight.Bold, color = Somba.Green)
        }
    }
}

/**
 * Extrait le code de remise a 5 chiffres d'un QR scanne : contenu brut
 * ("48291") ou JSON avec un champ « code ». Aucun appel serveur ici.
 */
private fun extractDeliveryCode(qr: String): String? {
    // Surrounding whitespace is removed first, so " 48291 " is accepted.
    val t = qr.trim()
    // Contenu brut = le code lui-meme (5 chiffres).
    if (t.matches(Regex("""\d{5}"""))) return t
    // A string that is not JSON makes the constructor throw; runCatching turns that into null.
    // optString returns "" when "code" is missing, which then fails the 5-digit check. Example:
    // {"code":"4829"} gives null.
    return runCatching {
        val json = org.json.JSONObject(t)
        json.optString("code").takeIf { it.matches(Regex("""\d{5}""")) }
    }.getOrNull()
}

/**
 * Saisie du code de remise : scan du QR montre par le client, ou saisie
 * manuelle du code a 5 chiffres en secours.
 */
@Composable
private fun DeliveryCodeEntry(order: Order, onDeliver: suspend (String) -> Result<Order>) {
    // Validation is allowed when any one of three holds: the return is confirmed, the bag can be
    // opened, or no photo is required.
    val canValidateHandOver = order.isReturnConfirmed || order.canOpenBag || order.photoRequired.not()
    // The code, error and busy state are keyed on order.id, so they start fresh when another order
    // is shown.
    var code by remember(order.id) { mutableStateOf("") }
    var error by remember(order.id) { mutableStateOf<String?>(null) }
    var busy by remember(order.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The guard's lock is observed as state. The button is locked out whenever the lock names this
    // order, even if another composable started the hand-over.
    val handOverLock by HandOverGuard.lock.collectAsState()
    val locking = handOverLock?.orderId == order.id
    // Le scan alimente seulement le champ de saisie ; seul le bouton de
    // validation appelle le serveur.
    if (order.fulfillmentType == ORDER_TYPE_MEDICAL_VISIT) {
        app.ixverix.delivery.ui.components.DeliveryQrScanner(
            onScanned = { qr ->
                val found = extractDeliveryCode(qr)
                if (found != null) { code = found; error = null }
                else error = "QR non reconnu — scannez le QR de remise du client"
            },
            modifier = Modifier.padding(vertical = 2.dp)
        )
    } else {
        app.ixverix.delivery.ui.components.DeliveryQrScanner(
            onScanned = { qr ->
                val found = extractDeliveryCode(qr)
                if (found != null) { code = found; error = null }
                else error = "Blister non reconnu — scannez le QR du blister unité par unité"
            },
            labels = PharmacyQrLabels,
            modifier = Modifier.padding(vertical = 2.dp)
        )
    }
    Text("— ou saisissez le code à 5 chiffres —",
        style = MaterialTheme.typography.labelMedium, color = Somba.Muted)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Input is reduced to digits and cut to 5. Example: pasting "12-345-6" gives "12345". The
        // digits are masked like a password.
        OutlinedTextField(
            value = code, onValueChange = { code = it.filter(Char::isDigit).take(5); error = null },
            label = { Text("Code du client") }, placeholder = { Text("00000") },
            singleLine = true,
            visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.width(8.dp))
        // The button needs exactly 5 digits, no request already in flight, no lock held for this
        // order, and permission to validate.
        Button(
            enabled = code.length == 5 && !busy && !locking && canValidateHandOver,
            onClick = {
                if (!canValidateHandOver) {
                    error = "La confirmation de la remise exige désormais la photo du sac remis."
                    return@Button
                }
                error = null
                busy = true
                scope.launch { HandOverGuard.performLocked(order.id) {
                    val r = onDeliver(code)
                    // On success nothing changes here. On failure, an HTTP 403 is shown as a wrong
                    // code; any other failure shows its message, or a generic retry text when the
                    // message is null.
                    r.fold(onSuccess = {}, onFailure = {
                        error = if (it is ApiError.Http && it.status == 403)
                            "Code invalide. Demandez-le au client."
                        else it.message ?: "Validation impossible. Réessayez."
                    })
                    r
                }
                busy = false } },
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Somba.Green, contentColor = Color.White)
        ) { if (busy || locking) {
            // The spinner replaces the unlock icon while this entry is busy or while the guard
            // holds this order.
            CircularProgressIndicator(Modifier.size(20.dp), color = Somba.Yellow, strokeWidth = 2.dp)
        } else {
            Icon(Icons.Rounded.LockOpen, null)
        } }
    }
    // The error line appears only while an error is set. Scanning a valid code or editing the
    // field clears it.
    error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    Text(
        "Demandez le code de livraison de 5 chiffres au client et saisissez-le ici pour libérer le sac.",
        style = MaterialTheme.typography.bodyMedium, color = Somba.Muted
    )
}

@Composable
private fun BlockedBlock(supportPhone: String) {
    // The blocked card shows nothing but the supportPhone text, in the theme's error colours.
    Card(shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Text(supportPhone, Modifier.padding(14.dp), style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.error)
    }
}
