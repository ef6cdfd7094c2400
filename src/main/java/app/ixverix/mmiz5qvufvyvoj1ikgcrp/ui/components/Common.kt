/*
 * Shared Compose pieces for the app's screens: small formatters, Somba-styled buttons, empty and
 * error placeholders, banners, rating displays and inputs, image tiles with text fallbacks, and
 * the delivery header with its commune picker. None of the components keeps state of its own. Each
 * one draws what the caller passes and reports taps through callbacks, so the caller owns
 * quantity, rating, city and commune selection. Store colours go through hexColor, which catches a
 * parse failure and returns the fallback, so an unreadable value still draws. aisleIcon matches
 * aisle names exactly, including case and accents, and any other name gets the generic category
 * icon.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.BabyChangingStation
import androidx.compose.material.icons.rounded.BakeryDining
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.CleaningServices
import androidx.compose.material.icons.rounded.Eco
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Kitchen
import androidx.compose.material.icons.rounded.LocalDrink
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.MedicalServices
import androidx.compose.material.icons.rounded.Medication
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.ShoppingBasket
import androidx.compose.material.icons.rounded.Soap
import androidx.compose.material.icons.rounded.Spa
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Thermostat
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.City
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.imageUrl
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import coil3.compose.AsyncImage
import java.util.Locale

/** Quantité maximale d'un article dans le panier (la même borne que le panier applique). */
private const val MAX_QUANTITY = 99

/** Mots affichés sous les étoiles, de 1 à 5 ; l'indice 0 (aucune étoile) reste vide. */
val STAR_WORDS = listOf("", "Très décevant", "Décevant", "Correct", "Très bon", "Excellent")

/** Note moyenne lisible, à la française : 4.46 → « 4,5 ». */
fun ratingText(rating: Double): String = "%.1f".format(Locale.FRANCE, rating)

/** Couleur d'une valeur « #RRGGBB » (ou « #AARRGGBB ») ; [fallback] quand elle est illisible. */
fun hexColor(hex: String, fallback: Color = Somba.green): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex.trim())) }.getOrDefault(fallback)

/** Icône d'un rayon de magasin ou de pharmacie ; une icône générique pour un rayon inconnu. */
fun aisleIcon(aisle: String): ImageVector = when (aisle) {
    "Épicerie" -> Icons.Rounded.ShoppingBasket
    "Frais" -> Icons.Rounded.Kitchen
    "Fruits et légumes" -> Icons.Rounded.Eco
    "Boissons" -> Icons.Rounded.LocalDrink
    "Boulangerie" -> Icons.Rounded.BakeryDining
    "Maison" -> Icons.Rounded.CleaningServices
    "Médicaments" -> Icons.Rounded.Medication
    "Douleur et fièvre" -> Icons.Rounded.Thermostat
    "Vitamines" -> Icons.Rounded.Spa
    "Hygiène et soins" -> Icons.Rounded.Soap
    "Bébé et maman" -> Icons.Rounded.BabyChangingStation
    "Matériel médical" -> Icons.Rounded.MedicalServices
    else -> Icons.Rounded.Category
}

/** Couleurs des champs de saisie Somba : fond blanc, bordure verte au focus. */
@Composable
fun sombaFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = Color.White,
    unfocusedContainerColor = Color.White,
    focusedBorderColor = Somba.green,
    unfocusedBorderColor = Somba.line,
    focusedLabelColor = Somba.green,
    cursorColor = Somba.green,
)

/** Fine ligne de séparation. */
@Composable
fun ThinDivider(modifier: Modifier = Modifier) {
    // The divider is always 1 dp thick and in the theme's line colour. Only the modifier varies,
    // so callers set width or padding through it.
    HorizontalDivider(modifier, thickness = 1.dp, color = Somba.line)
}

/** Gros bouton jaune d'action principale, avec une icône facultative avant le texte. */
@Composable
fun YellowButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: (@Composable () -> Unit)? = null,
) {
    // The 56 dp height is added after the caller's modifier. The disabled colours stay in the
    // yellow family, a softer yellow with half-transparent text, so a disabled button still reads
    // as the main action.
    Button(
        onClick = onClick,
        modifier = modifier.height(56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Somba.yellow,
            contentColor = Somba.onYellow,
            disabledContainerColor = Somba.yellowSoft,
            disabledContentColor = Somba.onYellow.copy(alpha = 0.5f),
        ),
    ) {
        // The 8 dp gap is added only when there is an icon, so a text-only button keeps its label
        // centred with no stray space.
        if (icon != null) {
            icon()
            Spacer(Modifier.width(8.dp))
        }
        // The label stays on one line with an ellipsis, so a long label is cut rather than
        // wrapping inside the fixed-height button.
        Text(text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Bouton d'étape avec icône. Pendant [busy] il montre une roue et ne répond plus ; [work] lui donne
 * le vert des étapes de travail du livreur au lieu du jaune.
 */
@Composable
fun SButton(
    busy: Boolean,
    text: String,
    icon: ImageVector,
    work: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // work swaps the whole palette: green with white text, otherwise the same yellow and on-yellow
    // pair as YellowButton. The content colour also tints the spinner below.
    val container = if (work) Somba.green else Somba.yellow
    val content = if (work) Color.White else Somba.onYellow
    // enabled is forced off while busy, so a tap cannot fire onClick again until the caller clears
    // busy. Only the enabled colours are overridden, so the ButtonDefaults disabled colours apply
    // in that state.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(54.dp),
        enabled = enabled && !busy,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = container, contentColor = content),
    ) {
        // The spinner takes the icon's slot while the spacer and text stay in place, so the label
        // does not shift between the two states.
        if (busy) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = content)
        } else {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.width(8.dp))
        Text(text, fontWeight = FontWeight.Bold)
    }
}

/** État vide : grand emoji, titre, explication et action facultative. */
@Composable
fun EmptyState(
    emoji: String,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // The caller's modifier comes first and this padding is added inside it, so an outer width or
    // weight set by the caller still applies.
    Column(
        modifier.padding(horizontal = 24.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(emoji, fontSize = 48.sp)
        Text(title, color = Somba.ink, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
        Text(subtitle, color = Somba.muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        // The action button needs both the label and the callback. With only one of them, no
        // button is drawn.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(8.dp))
            YellowButton(actionLabel, onAction)
        }
    }
}

/** Échec de chargement : le message et un bouton « Réessayer ». */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(message, color = Somba.ink, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
        // The button is always shown and calls onRetry when tapped. Its content comes from
        // retryButtonTextLambda.
        Button(
            onClick = onRetry,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Somba.green, contentColor = Color.White),
            content = retryButtonTextLambda,
        )
    }
}

/** Message d'erreur de formulaire ; rien quand [message] est null. */
@Composable
fun ErrorText(message: String?) {
    // A null message composes nothing, so a form can call this unconditionally on every
    // recomposition.
    message?.let { FormError(it) }
}

/** Bandeau d'information sur fond vert pâle. */
@Composable
fun InfoBanner(text: String) {
    // clip comes before background so the pale fill takes the rounded corners. padding comes after
    // so the icon and text sit inside the fill.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Somba.greenSoft).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so screen readers announce only the text.
        Icon(Icons.Rounded.Info, contentDescription = null, modifier = Modifier.size(18.dp), tint = Somba.greenDark)
        Spacer(Modifier.width(8.dp))
        Text(text, style = MaterialTheme.typography.bodySmall, color = Somba.greenDark)
    }
}

/** Bloc titré (icône + titre de la couleur [tint]) sur le fond [container], suivi de son contenu. */
@Composable
fun InfoBlock(
    icon: ImageVector,
    title: String,
    tint: Color,
    container: Color,
    content: @Composable ColumnScope.() -> Unit,
) {
    // This uses the same clip, background and padding order as InfoBanner. The 4 dp spacing
    // applies between the header row and each child that content emits.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(container).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(title, color = tint, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
        }
        // content runs in this ColumnScope, so the caller's children stack under the header with
        // the same 4 dp spacing.
        content()
    }
}

/** Titre de section d'une liste. */
@Composable
fun SectionLabel(text: String) {
    // There is more space above than below (8 dp versus 4 dp), which ties the label to the items
    // that follow it.
    Text(
        text,
        color = Somba.ink,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
    )
}

/** Pastille d'état, teintée de [color]. */
@Composable
fun StatusPill(text: String, color: Color = Somba.green) {
    // The fill is the same colour at 12 % alpha, so one argument gives matching text and
    // background. maxLines keeps the pill one line tall.
    Text(
        text,
        color = color,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        modifier = Modifier.clip(CircleShape).background(color.copy(alpha = 0.12f)).padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** Ligne libellé / montant d'un récapitulatif ; [strong] pour le total. */
@Composable
fun SummaryRow(label: String, value: String, strong: Boolean = false) {
    // strong switches the whole row: larger bold type, an ink label and a green value. Otherwise
    // the label is muted and the value is semibold ink.
    val style = if (strong) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all the remaining width, which pushes the value to the right
        // edge.
        Text(label, color = if (strong) Somba.ink else Somba.muted, style = style, fontWeight = if (strong) FontWeight.Bold else null, modifier = Modifier.weight(1f))
        Text(value, color = if (strong) Somba.green else Somba.ink, style = style, fontWeight = if (strong) FontWeight.Bold else FontWeight.SemiBold)
    }
}

/** Vignette d'un produit : sa photo, sinon son emoji, sur [background]. */
@Composable
fun ProductThumb(product: Product, size: Dp, background: Color = Somba.canvas) {
    // The box clips to 14 dp rounded corners, so a cropped photo keeps the rounded shape as well.
    Box(Modifier.size(size).clip(RoundedCornerShape(14.dp)).background(background), contentAlignment = Alignment.Center) {
        // imageUrl decides between photo and emoji. A null result means the emoji is drawn
        // instead.
        val url = imageUrl(product.photoUrl)
        if (url != null) {
            AsyncImage(url, product.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // The emoji font is half the tile size: a 56 dp thumb gives 28 sp.
            Text(product.emoji, fontSize = (size.value * 0.5f).sp)
        }
    }
}

/** Logo d'un magasin : son image, sinon son initiale dans ses couleurs. */
@Composable
fun StoreLogo(store: Store, size: Dp) {
    // The corner radius is a quarter of the tile, so 48 dp gives 12 dp corners. The background is
    // the store's logoColor, or green when that value cannot be parsed.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size / 4)).background(hexColor(store.logoColor)),
        contentAlignment = Alignment.Center,
    ) {
        val url = imageUrl(store.logoUrl)
        if (url != null) {
            AsyncImage(url, store.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // The fallback is the first character of the trimmed name, upper-cased, so "  marché"
            // gives "M". It is drawn in logoTextColor, or yellow when that is unreadable, at 45 %
            // of the size (48 dp gives 21.6 sp). A blank name yields no letter.
            Text(
                store.name.trim().take(1).uppercase(),
                color = hexColor(store.logoTextColor, Somba.yellow),
                fontWeight = FontWeight.Black,
                fontSize = (size.value * 0.45f).sp,
            )
        }
    }
}

/** Boutons − / + autour de la quantité, bornée de 0 à [MAX_QUANTITY]. */
@Composable
fun QuantityStepper(quantity: Int, productName: String, onQuantity: (Int) -> Unit, enabled: Boolean = true) {
    // The stepper only proposes a new value: onQuantity receives quantity plus or minus one, and
    // the caller decides whether to store it.
    Row(
        Modifier.clip(CircleShape).background(Somba.canvas),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Minus is disabled at 0 and below, so from a valid quantity the stepper never proposes a
        // negative value.
        IconButton(onClick = { onQuantity(quantity - 1) }, enabled = enabled && quantity > 0, modifier = Modifier.size(40.dp)) {
            Icon(Icons.Rounded.Remove, contentDescription = "Retirer un $productName", tint = Somba.green)
        }
        // AnimatedContent animates whenever the quantity value changes. The number itself is drawn
        // by animatedCountLambda.
        AnimatedContent(targetState = quantity, label = "quantity", content = animatedCountLambda)
        // Plus is disabled from MAX_QUANTITY up. From 98, one tap proposes 99, and then the button
        // greys out.
        IconButton(onClick = { onQuantity(quantity + 1) }, enabled = enabled && quantity < MAX_QUANTITY, modifier = Modifier.size(40.dp)) {
            Icon(Icons.Rounded.Add, contentDescription = "Ajouter un $productName", tint = Somba.green)
        }
    }
}

/** Note moyenne « ★ 4,5 (12) », ou la pastille « Nouveau » sans note ; [showCount] ajoute le nombre d'avis. */
@Composable
fun RatingBadge(rating: Double?, count: Int, modifier: Modifier = Modifier, showCount: Boolean = true) {
    // A null rating draws the yellow surface filled by newBadgeLambda. The early return skips the
    // star row, so count is never shown in that case.
    if (rating == null) {
        Surface(modifier, shape = CircleShape, color = Somba.yellow, content = newBadgeLambda)
        return
    }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.Star, contentDescription = null, tint = Somba.yellow, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(2.dp))
        // With showCount, a 4.46 rating and 12 reviews read "4,5 (12)". Without it, the text is
        // only "4,5".
        Text(
            if (showCount) "${ratingText(rating)} ($count)" else ratingText(rating),
            color = Somba.ink,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** Cinq étoiles, jaunes jusqu'à [rating]. */
@Composable
fun StarsRow(rating: Int, size: Dp = 14.dp) {
    Row {
        // Star i is yellow when i ≤ rating. A rating of 3 gives three yellow and two grey stars, 0
        // or less gives all grey, and above 5 gives all yellow.
        for (i in 1..5) {
            Icon(Icons.Rounded.Star, contentDescription = null, tint = if (i <= rating) Somba.yellow else Somba.line, modifier = Modifier.size(size))
        }
    }
}

/** Saisie d'une note de 1 à 5 étoiles ; [label] nomme ce qui est noté pour les lecteurs d'écran. */
@Composable
fun StarRatingInput(rating: Int, onRatingChange: (Int) -> Unit, label: String? = null, size: Dp = 40.dp) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each star is a radio-style selectable, and tapping star i sends i, so picks are always 1
        // to 5. Only the star equal to rating reports as selected, so a rating of 0 leaves all
        // five grey and none selected.
        for (i in 1..5) {
            Icon(
                Icons.Rounded.Star,
                contentDescription = "${label ?: "Note"} : $i sur 5",
                tint = if (i <= rating) Somba.yellow else Somba.line,
                modifier = Modifier
                    .size(size)
                    .selectable(selected = i == rating, role = Role.RadioButton) { onRatingChange(i) },
            )
        }
    }
}

/** Barre haute de l'app : la commune de livraison, à toucher pour en changer. */
@Composable
fun SombaHeader(commune: String, onCommuneClick: () -> Unit, city: String) {
    // The background comes before statusBarsPadding, so the green runs under the status bar while
    // the content sits below it.
    Row(
        Modifier.fillMaxWidth().background(Somba.green).statusBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the brand name all the free width and pushes the commune chip to the
        // end of the row.
        Text("Somba", color = Somba.yellow, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
        // Only the chip is clickable. Its onClickLabel names the action for accessibility
        // services.
        Row(
            Modifier
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.14f))
                .clickable(onClickLabel = "Changer de commune", onClick = onCommuneClick)
                .padding(start = 10.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.LocationOn, contentDescription = null, tint = Somba.yellow, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(4.dp))
            // Blank parts are dropped before joining. Commune "A" and city "B" give "A, B", while
            // a blank commune gives just "B" with no stray comma.
            Text(listOf(commune, city).filter { it.isNotBlank() }.joinToString(", "), color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = null, tint = Color.White)
        }
    }
}

/** Puce d'une ville. */
@Composable
fun CityChip(city: City, selected: Boolean, onClick: () -> Unit) {
    // RoundedCornerShape(50) means 50 %, which gives a full pill. Selection only changes the
    // colours; the caller decides which city is selected.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(city.name) },
        shape = RoundedCornerShape(50),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Color.White,
            labelColor = Somba.ink,
            selectedContainerColor = Somba.green,
            selectedLabelColor = Color.White,
        ),
    )
}

/** Feuille de choix de la commune de livraison dans [cityName]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommuneSheet(
    selected: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
    communes: List<String>,
    cityName: String,
) {
    // Swiping the sheet away or tapping outside it calls onDismiss.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Somba.canvas) {
        // navigationBarsPadding keeps the last rows above the system navigation bar.
        Column(Modifier.navigationBarsPadding()) {
            Text(
                "Commune de livraison · $cityName",
                color = Somba.ink,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
            // Items are addressed by their position in communes. The key and content-type lookups
            // are built over the same list, and each row gets its commune, the current selection
            // and onSelect.
            LazyColumn {
                items(
                    communes.size,
                    key = CommuneItemKeyLookup({ it }, communes),
                    contentType = CommuneItemContentTypeLookup(CommuneItemNoKey, communes),
                ) { CommuneItemContent(communes[it], selected, onSelect) }
            }
        }
    }
}
