/*
 * Renders the cart screen: a scaffold whose header opens a commune picker, and a body showing
 * either an empty-state prompt or a scrolling list. That list holds minimum-order progress, a
 * title, any attached prescription, one card per cart line, a price summary, a closed notice and
 * the order button. Every figure is read from the view model's cart and from the hours it
 * refreshes on entry, and user actions go back through the view model or the onBrowse and
 * onCheckout callbacks. Two saveable flags decide whether the commune sheet or the prescription
 * sheet is drawn on top of the scaffold. The private cards below take plain values rather than the
 * view model.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.NightsStay
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.CartLine
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.CartRx
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Hours
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SupportSettings
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.CommuneSheet
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.EmptyState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ProductThumb
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.QuantityStepper
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.SombaHeader
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.SummaryRow
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ThinDivider
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.YellowButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.PrescriptionSheet
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.RxPhotoThumbs
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Le panier : lignes, récapitulatif et bouton de commande. Le bouton reste
 * grisé tant que le minimum de commande n'est pas atteint.
 */
@Composable
fun CartScreen(vm: AppViewModel, onBrowse: () -> Unit, onCheckout: () -> Unit) {
    // Sheet visibility flags use rememberSaveable, so an open sheet stays open after a
    // configuration change.
    var locationOpen by rememberSaveable { mutableStateOf(false) }
    var rxEditOpen by rememberSaveable { mutableStateOf(false) }
    val cart = vm.cart

    // Rafraîchit les horaires pour savoir si les commandes sont ouvertes.
    LaunchedEffect(Unit) { vm.refreshHours() }
    // While the refresh has not yet produced hours, hours is null, and ordering is then treated as
    // open: no closed card and no scheduling label.
    val hours = vm.hours
    // This is a derived Boolean, so the compiler cannot smart-cast hours from it. That is why
    // later uses repeat the hours != null check before passing hours on as non-null.
    val orderingClosed = hours != null && !hours.ordersOpen

    Scaffold(
        containerColor = Somba.canvas,
        topBar = {
            SombaHeader(
                commune = vm.commune,
                onCommuneClick = { locationOpen = true },
                city = vm.city.name,
            )
        },
    ) { innerPadding ->
        if (cart.isEmpty) {
            // The empty state is centred inside the scaffold padding, so it never sits under the
            // header.
            Box(Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
                EmptyState(
                    emoji = "🛒",
                    title = "Votre panier est vide",
                    subtitle = "Choisissez un magasin et ajoutez vos courses. Un motard vous les livre.",
                    actionLabel = "Voir les magasins",
                    onAction = onBrowse,
                )
            }
        } else {
            // The list fills the whole screen, and the scaffold insets are added to its content
            // padding instead. The first and last items start clear of the bars but can still
            // scroll under them, for example 16 dp plus the top bar height at the top.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp, innerPadding.calculateTopPadding() + 16.dp, 16.dp, innerPadding.calculateBottomPadding() + 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Pas de carte de minimum quand une ordonnance est jointe.
                if (!cart.hasRx) {
                    // MinimumCard gets the raw subtotal, missing and minimum values and works out
                    // its own progress and reached state from them.
                    item("min") { MinimumCard(cart.subtotal, cart.missing, cart.minOrder) }
                }
                item("title") {
                    Row(Modifier.padding(start = 2.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The count in the title comes from cart.itemCount, not from the number of
                        // lines shown below.
                        Text("Mon panier (${cart.itemCount})", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, color = Somba.green)
                        Icon(Icons.Rounded.Storefront, null, Modifier.size(18.dp), tint = Somba.muted)
                        Spacer(Modifier.width(4.dp))
                        // When the cart has no store name, orEmpty leaves an empty label beside
                        // the storefront icon rather than failing.
                        Text(cart.storeName.orEmpty(), style = MaterialTheme.typography.labelLarge, color = Somba.muted)
                    }
                }
                // The prescription card is added only when the cart carries one. Its edit action
                // raises the flag that opens PrescriptionSheet at the bottom of this function.
                cart.rx?.let { rx ->
                    item("rx") {
                        // Removal is delegated to RemovePrescriptionAction built from the view
                        // model, so this screen holds no removal logic of its own.
                        RxCartCard(rx = rx, onEdit = { rxEditOpen = true }, onRemove = RemovePrescriptionAction(vm))
                    }
                }
                // Lines are keyed by product id, so each product may appear on only one line;
                // LazyColumn rejects duplicate keys. Each row is produced by invoking the
                // CartLineItem result with this item scope and the index.
                items(cart.lines.size, key = { cart.lines[it].product.id }) { CartLineItem(cart.lines, vm, cart)(this, it) }
                item("summary") {
                    // The summary card switches its labels on cart.hasRx. With a prescription, the
                    // subtotal covers only the non-prescription items and an extra row says the
                    // medicines follow a quote.
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        shape = RoundedCornerShape(20.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                    ) {
                        Column(Modifier.padding(horizontal = 20.dp, vertical = 14.dp)) {
                            // Avec une ordonnance, les médicaments sont chiffrés sur devis de la pharmacie.
                            SummaryRow(
                                label = if (cart.hasRx) "Articles sans ordonnance" else "Sous-total",
                                value = cart.subtotal.fc(),
                            )
                            // This row has no amount: the prescribed medicines are priced later by
                            // the pharmacy.
                            if (cart.hasRx) SummaryRow("Médicaments sur ordonnance", "Selon devis")
                            SummaryRow("Livraison à moto", cart.deliveryFee.fc())
                            ThinDivider()
                            // The total is always shown from cart.total. With a prescription it is
                            // labelled provisional, because the quoted medicines are added
                            // afterwards.
                            SummaryRow(if (cart.hasRx) "Total provisoire" else "Total", cart.total.fc(), strong = true)
                            if (cart.hasRx) {
                                Text(
                                    "La pharmacie vous enverra un devis avant de préparer. Vous l'acceptez ou le refusez dans Commandes.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = Somba.muted,
                                    modifier = Modifier.padding(top = 6.dp),
                                )
                            }
                        }
                    }
                }
                // The closed card is placed between the summary and the order button, so a
                // customer sees the hours before the scheduling label.
                if (orderingClosed && hours != null) {
                    item("closed") { ClosedCard(hours) }
                }
                item("cta") {
                    Column(Modifier.padding(top = 6.dp)) {
                        // Order of branches matters: an unmet minimum wins over everything. So
                        // "Programmer ma commande" only appears once the minimum is reached, and
                        // "Envoyer à la pharmacie" only when ordering is open.
                        val label = when {
                            !cart.canOrder -> "Encore ${cart.missing.fc()} pour commander"
                            orderingClosed && hours != null -> "Programmer ma commande pour ${Hours.nextOpeningWord(hours)}"
                            cart.hasRx -> "Envoyer à la pharmacie"
                            else -> "Commander"
                        }
                        // The button is enabled by cart.canOrder alone. Closed hours change its
                        // label and icon but do not disable it, and onCheckout then handles the
                        // scheduled order.
                        YellowButton(label, onCheckout, Modifier.fillMaxWidth(), enabled = cart.canOrder) {
                            // The icon follows orderingClosed only, so a closed shop with an unmet
                            // minimum shows the clock icon next to the "Encore … pour commander"
                            // label.
                            Icon(if (orderingClosed) Icons.Rounded.Schedule else Icons.Rounded.ShoppingCart, null)
                        }
                        // The hint repeats the minimum and states that delivery is excluded,
                        // matching MinimumCard, which measures progress against the subtotal.
                        if (!cart.canOrder) {
                            Text(
                                "La commande minimum est de ${cart.minOrder.fc()} (hors livraison).",
                                style = MaterialTheme.typography.bodySmall,
                                color = Somba.muted,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                            )
                        }
                    }
                }
            }
        }
    }

    // The prescription sheet is drawn only when the cart has a store id that storeById resolves;
    // otherwise nothing is shown even though the flag is set.
    if (rxEditOpen) {
        cart.storeId?.let { vm.storeById(it) }?.let { store ->
            PrescriptionSheet(store, vm) { rxEditOpen = false }
        }
    }
    // Choosing a commune both updates the view model and closes the sheet, while dismissing only
    // closes it.
    if (locationOpen) {
        // The commune list falls back to SombaConfig.COMMUNES when the current city supplies an
        // empty list.
        CommuneSheet(
            vm.commune,
            { vm.selectCommune(it); locationOpen = false },
            { locationOpen = false },
            vm.city.communes.ifEmpty { SombaConfig.COMMUNES },
            vm.city.name,
        )
    }
}

/** Carte affichée quand les commandes sont fermées, avec les horaires de livraison. */
@Composable
private fun ClosedCard(settings: SupportSettings) {
    // Built only from the hours settings. The reopening time and the delivery window both come
    // from orderOpen and orderClose, each passed through Hours.label.
    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Somba.greenDark),
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(48.dp).clip(CircleShape).background(Somba.yellow), contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.NightsStay, null, tint = Somba.onYellow)
            }
            Spacer(Modifier.width(12.dp))
            Column {
                Text("Panier Express est fermé", style = MaterialTheme.typography.titleMedium, color = Color.White)
                // orderOpen is used twice, once as the reopening time and once as the start of the
                // daily delivery window.
                Text(
                    "Les livraisons reprennent à ${Hours.label(settings.orderOpen)}. Livraisons de " +
                        "${Hours.label(settings.orderOpen)} à ${Hours.label(settings.orderClose)}, heure de Kinshasa.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White.copy(alpha = 0.85f),
                )
            }
        }
    }
}

/** Carte de progression verte/jaune vers le minimum de commande. */
@Composable
private fun MinimumCard(subtotal: Int, missing: Int, minOrder: Int) {
    // The reached state comes from missing reaching zero, not from comparing subtotal with
    // minOrder, so the check and tick follow the cart's own calculation.
    val reached = missing == 0
    // Progress is subtotal divided by minOrder, clamped to 0..1. For example 15 000 / 20 000 =
    // 0.75, and 25 000 / 20 000 is held at 1. A minOrder of 0 is raised to 1 to avoid dividing by
    // zero, and any positive subtotal then shows a full bar. Changes animate over 500 ms.
    val progress by animateFloatAsState(
        targetValue = (subtotal.toFloat() / minOrder.coerceAtLeast(1)).coerceIn(0f, 1f),
        animationSpec = tween(500),
        label = "min",
    )
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(48.dp).clip(CircleShape).background(if (reached) Somba.greenSoft else Somba.yellowSoft),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon and its circle colour switch together on reached: a check on green
                    // once the minimum is met, a trophy on yellow before.
                    Icon(
                        if (reached) Icons.Rounded.CheckCircle else Icons.Rounded.EmojiEvents, null,
                        tint = Somba.green,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        if (reached) "Minimum atteint !" else "Il vous manque ${missing.fc()}",
                        style = MaterialTheme.typography.titleMedium,
                        color = Somba.green,
                    )
                    Text(
                        if (reached) "Vous pouvez passer votre commande." else "Minimum de commande : ${minOrder.fc()}",
                        style = MaterialTheme.typography.bodySmall,
                        color = Somba.muted,
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            // The bar colour also follows reached. The gap and stop indicator are removed so the
            // bar draws as one solid rounded strip.
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth().height(12.dp).clip(CircleShape),
                color = if (reached) Somba.green else Somba.yellow,
                trackColor = Somba.canvas,
                gapSize = 0.dp,
                drawStopIndicator = {},
            )
        }
    }
}

/**
 * Ligne du panier : vignette, nom, prix unitaire × quantité, sélecteur de
 * quantité et bouton de retrait (quantité 0).
 */
@Composable
internal fun CartLineCard(
    line: CartLine,
    onQuantity: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first and fillMaxWidth is chained after it, so every line
    // card spans the full width.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            ProductThumb(line.product, 68.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    line.product.fullName,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The line total is computed here as unit price times quantity, for example 2 500
                // × 3 = 7 500, rather than read from the cart.
                Text(
                    "${line.product.price.fc()} × ${line.quantity} = ${(line.product.price * line.quantity).fc()}",
                    style = MaterialTheme.typography.bodySmall,
                    color = Somba.muted,
                )
                Spacer(Modifier.height(6.dp))
                // Quantity changes from the stepper and from the delete button both go out through
                // the same onQuantity callback.
                QuantityStepper(line.quantity, line.product.name, onQuantity)
            }
            // Removal is expressed as onQuantity(0), so the caller treats quantity zero as taking
            // the line out of the cart.
            FilledTonalIconButton(
                onClick = { onQuantity(0) },
                colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = Somba.canvas, contentColor = Somba.muted),
            ) {
                // The content description names the product, so each delete button is announced
                // distinctly.
                Icon(Icons.Rounded.DeleteOutline, "Retirer ${line.product.name} du panier")
            }
        }
    }
}

/**
 * Shows the attached prescription: its photo count, thumbnails, the optional comment and an edit
 * link. Removal and editing are left to the onRemove and onEdit callbacks. The word "photo" takes
 * an "s" only above one photo, so 0 or 1 reads "photo" and 2 reads "photos". The comment line is
 * skipped when it is blank or whitespace only.
 */
@Composable
private fun RxCartCard(rx: CartRx, onEdit: () -> Unit, onRemove: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(40.dp).clip(CircleShape).background(Somba.greenSoft),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Rounded.Description, null, tint = Somba.green) }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("Ordonnance jointe", style = MaterialTheme.typography.titleMedium, color = Somba.green)
                    Text(
                        "${rx.photos.size} photo${if (rx.photos.size > 1) "s" else ""} · visible seulement par la pharmacie",
                        style = MaterialTheme.typography.bodySmall,
                        color = Somba.muted,
                    )
                }
                FilledTonalIconButton(
                    onClick = onRemove,
                    colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = Somba.canvas, contentColor = Somba.muted),
                    content = removePrescriptionIcon,
                )
            }
            RxPhotoThumbs(rx.photos, "Ordonnance", 72)
            if (rx.comment.isNotBlank()) {
                Text("« ${rx.comment} »", style = MaterialTheme.typography.bodySmall, color = Somba.ink)
            }
            TextButton(onClick = onEdit, contentPadding = PaddingValues(0.dp)) {
                Text("Modifier ma demande")
            }
        }
    }
}
