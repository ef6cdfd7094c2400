/*
 * Shared Compose building blocks for the admin screens: a date formatter, coloured status and
 * approval labels, a selectable chip row, a switch that shows loading, error or empty states for a
 * Loadable list, and frames for editor and list subscreens. An editor screen is an EditorScaffold
 * whose scrolling column holds EditorSectionLabel headings and EditorCard groups filled with
 * EditorField and SwitchRow controls. List subscreens use AdminSubscreen, whose body is
 * LazyListScope content instead. Callers own every value shown here and receive changes only
 * through the callbacks passed in.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.EmptyState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ErrorState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.sombaFieldColors
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats epoch milliseconds in the device's default time zone, using French month abbreviations,
 * a day without a leading zero and 24-hour time; for example, 5 March at 14:07 local time gives "5
 * mars · 14:07". A new SimpleDateFormat is built on each call, so no formatter instance is shared
 * between callers.
 */
fun shortDate(ms: Long): String =
    SimpleDateFormat("d MMM · HH:mm", Locale.FRENCH).format(Date(ms))

/**
 * When off, the track and its border use the same line colour, so no separate outline shows; when
 * on, a white thumb sits on the green track.
 */
@Composable
fun sombaSwitchColors(): SwitchColors = SwitchDefaults.colors(
    checkedThumbColor = Color.White, checkedTrackColor = Somba.green,
    uncheckedThumbColor = Somba.muted, uncheckedTrackColor = Somba.line, uncheckedBorderColor = Somba.line,
)

/**
 * Matching is on the exact status text, accents and case included, so any other string falls
 * through to the plain yellow style instead of failing.
 */
@Composable
fun AdminStatusPill(status: String, modifier: Modifier = Modifier) {
    // Destructures a (background, text colour) pair chosen for the status.
    val (bg, fg) = when (status) {
        "Reçue" -> Somba.yellowSoft to Somba.onYellow
        "Prête" -> Somba.greenSoft to Somba.green
        "Livrée" -> Somba.green to Color.White
        "Annulée" -> Somba.red to Color.White
        else -> Somba.yellow to Somba.onYellow
    }
    // clip comes before background so the fill is rounded, and padding comes after it so the
    // coloured area includes the padding; maxLines = 1 keeps the pill one line high.
    Text(
        status, modifier = modifier.clip(CircleShape).background(bg).padding(horizontal = 10.dp, vertical = 4.dp),
        color = fg, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * A chip is highlighted when it equals selected, so a selected value missing from options
 * highlights nothing. Every chip equal to it is highlighted. badge defaults to 0 for every option,
 * which shows no counts.
 */
@Composable
fun <T> ChipRow(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    badge: (T) -> Int = { 0 },
) {
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(options) { opt ->
            val isSel = opt == selected
            // The count is read once per chip per composition; zero or a negative value hides the
            // suffix, while label "Prête" with count 3 shows "Prête · 3".
            val count = badge(opt)
            // Clicking only reports the option, including one already selected; the highlight
            // moves only when the caller passes a new selected. border = null leaves fill colour
            // as the sole selection cue.
            AssistChip(
                onClick = { onSelect(opt) },
                label = { Text(if (count > 0) "${label(opt)} · $count" else label(opt), fontWeight = FontWeight.SemiBold) },
                colors = AssistChipDefaults.assistChipColors(
                    containerColor = if (isSel) Somba.green else Somba.line,
                    labelColor = if (isSel) Color.White else Somba.inkSoft,
                ),
                border = null,
            )
        }
    }
}

/**
 * Loadable<out List<T>> also accepts a Loadable of a List subtype. content is called only in the
 * Ready state with a non-empty list, so it never has to handle the empty case itself.
 */
@Composable
fun <T> AdminLoadable(
    state: Loadable<out List<T>>,
    onRetry: () -> Unit,
    emptyEmoji: String,
    emptyTitle: String,
    emptyMessage: String,
    content: @Composable (List<T>) -> Unit,
) {
    when (state) {
        Loadable.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Somba.green)
        }
        is Loadable.Failed -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The Failed message and the retry callback go straight to ErrorState, centred in the
            // full available area.
            ErrorState(state.message, onRetry)
        }
        is Loadable.Ready -> if (state.data.isEmpty()) {
            // An empty Ready list shows a single centred item inside a full-size LazyColumn rather
            // than a Box.
            LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
                item { EmptyState(emoji = emptyEmoji, title = emptyTitle, subtitle = emptyMessage, modifier = Modifier.fillMaxWidth()) }
            }
        } else content(state.data)
    }
}

// Étiquette de statut d'approbation ; rien n'est affiché pour les autres statuts.
@Composable
fun ApprovalTag(approval: String, refuseReason: String, modifier: Modifier = Modifier) {
    // The else branch returns from the composable before anything is emitted. For "refused", an
    // empty or whitespace-only reason gives the generic text; otherwise a reason such as "photo
    // floue" shows "Refusé : photo floue".
    val (label, bg, fg) = when (approval) {
        "pending" -> Triple("En attente de validation", Somba.yellowSoft, Somba.onYellow)
        "refused" -> Triple(
            if (refuseReason.isBlank()) "Refusé par le super-administrateur" else "Refusé : $refuseReason",
            Somba.redSoft, Somba.red,
        )
        else -> return
    }
    // Unlike the status pill there is no maxLines limit, so a long refusal reason wraps onto
    // several lines.
    Text(
        label, modifier = modifier.clip(RoundedCornerShape(10.dp)).background(bg).padding(horizontal = 10.dp, vertical = 4.dp),
        color = fg, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Cadre des écrans d'édition : barre verte avec retour, titre et action d'enregistrement, puis le
 * formulaire qui défile. L'action reste grisée tant que [canSave] est faux ou pendant [saving].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorScaffold(
    title: String,
    onBack: () -> Unit,
    actionLabel: String,
    saving: Boolean,
    canSave: Boolean,
    onSave: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters: the Scaffold padding keeps the form below the top bar, while
    // imePadding and the 16 dp padding come after verticalScroll and so pad the scrolled content.
    // That lets the last fields scroll above the keyboard.
    Scaffold(
        containerColor = Somba.canvas,
        topBar = {
            TopAppBar(
                title = { Text(title, maxLines = 1, style = MaterialTheme.typography.titleLarge) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Retour") }
                },
                actions = {
                    if (saving) {
                        // While saving, the spinner takes the button's place, so the save action
                        // cannot be tapped again until saving turns false.
                        CircularProgressIndicator(Modifier.padding(end = 16.dp).size(22.dp), color = Somba.yellow, strokeWidth = 2.dp)
                    } else {
                        TextButton(onClick = onSave, enabled = canSave) {
                            // The explicit text colour overrides the button's own disabled tint,
                            // so the dimmed half-transparent white for canSave = false has to be
                            // set here by hand.
                            Text(actionLabel, color = if (canSave) Somba.yellow else Color.White.copy(alpha = 0.5f), fontWeight = FontWeight.Bold)
                        }
                    }
                },
                windowInsets = WindowInsets.statusBars,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Somba.greenDark,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                ),
            )
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/** Bandeau d'alerte (fond jaune pâle) : donnée absente ou impossible à charger. */
@Composable
fun MissingBanner(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Somba.yellowSoft).padding(12.dp),
        color = Somba.onYellow,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Titre d'un groupe de champs. */
@Composable
fun EditorSectionLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 4.dp, top = 4.dp),
        color = Somba.green,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleSmall,
    )
}

/** Carte blanche qui regroupe les champs d'un groupe. */
@Composable
fun EditorCard(content: @Composable ColumnScope.() -> Unit) {
    // Cards fill the width; the 12 dp gaps between cards come from EditorScaffold's column, and
    // the 10 dp gaps between fields come from the inner column.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

/**
 * Cadre des sous-écrans en liste : barre verte avec l'icône de retour [navIcon], le titre et des
 * actions, puis une liste qui défile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminSubscreen(
    onClose: () -> Unit,
    title: @Composable () -> Unit,
    navIcon: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: LazyListScope.() -> Unit,
) {
    // navIcon is only the content of the IconButton, and onClose handles its click. Action icons
    // are tinted yellow and the title white. content is LazyListScope, so callers add item or
    // items blocks, and contentPadding keeps the first and last entries clear of the edges.
    Scaffold(
        containerColor = Somba.canvas,
        topBar = {
            TopAppBar(
                title = title,
                navigationIcon = { IconButton(onClick = onClose, content = navIcon) },
                actions = actions,
                windowInsets = WindowInsets.statusBars,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Somba.greenDark,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                    actionIconContentColor = Somba.yellow,
                ),
            )
        },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

/** Champ de formulaire des écrans d'édition. */
@Composable
fun EditorField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    placeholder: String? = null,
    keyboard: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    supportingText: String? = null,
) {
    // Wraps each string in Text; ?.let keeps a null placeholder or supporting text null, so the
    // field shows no slot for it instead of an empty one.
    EditorField(value, onChange, { Text(label) }, placeholder?.let { { Text(it) } }, keyboard, singleLine, supportingText?.let { { Text(it) } })
}

/** Le même champ, ses textes en composables (ceux des singletons d'un écran). */
@Composable
fun EditorField(
    value: String,
    onChange: (String) -> Unit,
    label: @Composable () -> Unit,
    placeholder: (@Composable () -> Unit)? = null,
    keyboard: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    supportingText: (@Composable () -> Unit)? = null,
) {
    // keyboard only chooses the keyboard type; input is not filtered, so the caller must validate.
    // The field shows only value, so typing has no visible effect unless onChange writes the new
    // text back.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = label,
        placeholder = placeholder,
        supportingText = supportingText,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        singleLine = singleLine,
        colors = sombaFieldColors(),
    )
}

/** A labelled switch on one row; the label also names the switch for accessibility. */
@Composable
fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean = true) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all remaining width, which pushes the switch to the row's
        // end; a long label wraps rather than squeezing the switch.
        Text(label, Modifier.weight(1f), color = Somba.ink)
        // onChange receives the requested new state, and the switch shows it only once the caller
        // passes it back as checked; with enabled false it cannot be toggled.
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            enabled = enabled,
            modifier = Modifier.semantics { contentDescription = label },
            colors = sombaSwitchColors(),
        )
    }
}
