/*
 * Shows a modal bottom sheet where the user picks one of four spaces, and reports the choice to
 * onPick as a SpaceTarget. The sheet keeps three remembered values: the current step, the loaded
 * store and driver choices, and a retry counter whose changes restart the load. MainChoices draws
 * the first step. The store and driver steps both go through ChoiceList, which branches on the
 * Loadable state, and every row, fixed or loaded, is drawn by ChoiceRow. Choices start loading as
 * soon as the sheet enters composition, whatever the step, so a list may already be ready when the
 * user opens it.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material.icons.rounded.TwoWheeler
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.SpaceChoices
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Sheet for switching between the client, store, driver and administrator
 * spaces. Picking stores or drivers swaps the sheet in place to a list loaded
 * from the view model; the back button returns to the main options.
 */
@Composable
fun SpaceSwitcherSheet(
    vm: AppViewModel,
    onPick: (SpaceTarget) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open at full height instead of pausing at a
    // half-expanded position.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val haptics = LocalHapticFeedback.current
    // Step and choices are held with remember, so they last only while this call stays in
    // composition and start over from Main and Loading if the sheet is removed and shown again.
    var step by remember { mutableStateOf(SpaceStep.Main) }
    var choices by remember { mutableStateOf<Loadable<SpaceChoices>>(Loadable.Loading) }
    // The counter's value means nothing by itself; each increment from a Failed list's retry
    // button changes the LaunchedEffect key, which cancels any running load and starts a new one.
    var retry by remember { mutableIntStateOf(0) }

    // The choices are loaded when the sheet opens and again on each retry.
    LaunchedEffect(retry) {
        // Resetting to Loading first makes a retry show the spinner in place of the previous error
        // while the new request runs.
        choices = Loadable.Loading
        // fold turns the Result into a Loadable: success wraps the data in Ready, and failure
        // becomes Failed with the exception's message, or "Erreur" when that message is null.
        choices = vm.loadSpaceChoices().fold(
            onSuccess = { Loadable.Ready(it) },
            onFailure = { Loadable.Failed(it.message ?: "Erreur") },
        )
    }

    // Picking a row calls onPick but never onDismiss, so closing the sheet after a pick is left to
    // the caller.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Somba.canvas,
    ) {
        // navigationBarsPadding keeps the last row above the system navigation bar, and the extra
        // 16 dp leaves space below the card.
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 16.dp)) {
            // The content lambda receives current, the step being drawn, which can differ from
            // step while the fade runs. That is why the header and body branch on current: both
            // the outgoing and incoming steps stay correct during the cross-fade.
            AnimatedContent(
                targetState = step,
                transitionSpec = { fadeIn().togetherWith(fadeOut()) },
                label = "space-step",
            ) { current ->
                Column {
                    // On sub-steps the start padding drops from 20 to 4 dp because the back
                    // button's own touch area supplies the inset before the title.
                    Row(
                        Modifier.padding(start = if (current == SpaceStep.Main) 20.dp else 4.dp, end = 20.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Going back only resets step. choices is kept, so opening a list again
                        // shows the loaded data without another request.
                        if (current != SpaceStep.Main) {
                            IconButton(onClick = { step = SpaceStep.Main }) {
                                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Retour", tint = Somba.green)
                            }
                        }
                        Column {
                            // The title, the subtitle and the body below each have one branch per
                            // SpaceStep value, so a new step needs a branch in all three.
                            Text(
                                when (current) {
                                    SpaceStep.Main -> "Changer d'espace"
                                    SpaceStep.Stores -> "Ouvrir un magasin"
                                    SpaceStep.Drivers -> "Ouvrir un livreur"
                                },
                                style = MaterialTheme.typography.titleLarge,
                                color = Somba.green,
                                maxLines = 1,
                            )
                            Text(
                                when (current) {
                                    SpaceStep.Main -> "Voir l'application comme vos clients, magasins et livreurs."
                                    SpaceStep.Stores -> "Vous verrez ses commandes, ses prix et ses ventes."
                                    SpaceStep.Drivers -> "Vous verrez ses livraisons en cours."
                                },
                                style = MaterialTheme.typography.bodySmall,
                                color = Somba.muted,
                            )
                        }
                    }
                    when (current) {
                        // Client and Admin call onPick at once with a haptic tick. Stores and
                        // Drivers only change the step, and their pick waits until a row in the
                        // loaded list is tapped.
                        SpaceStep.Main -> MainChoices(
                            onClient = {
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                onPick(SpaceTarget.Client)
                            },
                            onStores = { step = SpaceStep.Stores },
                            onDrivers = { step = SpaceStep.Drivers },
                            onAdmin = {
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                onPick(SpaceTarget.Admin)
                            },
                        )
                        // The store and driver lists read the same choices value, so a retry from
                        // either list reloads the data for both.
                        SpaceStep.Stores -> ChoiceList(choices, onRetry = { retry++ }) { data ->
                            if (data.stores.isEmpty()) item { EmptyChoice("Aucun magasin") }
                            // Keying rows by id keeps each row's identity across reloads.
                            // LazyColumn rejects duplicate keys, so ids must be unique within a
                            // list.
                            items(data.stores, key = { it.id }) { store ->
                                ChoiceRow(Icons.Rounded.Storefront, store.name, "Choisir un magasin", enabled = true) {
                                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                    onPick(SpaceTarget.Store(store))
                                }
                            }
                        }
                        SpaceStep.Drivers -> ChoiceList(choices, onRetry = { retry++ }) { data ->
                            if (data.drivers.isEmpty()) item { EmptyChoice("Aucun livreur") }
                            // Driver rows follow the same id-key rule as store rows.
                            items(data.drivers, key = { it.id }) { driver ->
                                ChoiceRow(Icons.Rounded.TwoWheeler, driver.name, "Choisir un livreur", enabled = true) {
                                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                    onPick(SpaceTarget.Driver(driver))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MainChoices(
    onClient: () -> Unit,
    onStores: () -> Unit,
    onDrivers: () -> Unit,
    onAdmin: () -> Unit,
) {
    // The white card stands out against the sheet's canvas colour, and ChoiceList's Ready state
    // reuses the same padding, shape and colour so both steps look alike.
    Card(
        Modifier.padding(horizontal = 16.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        // The four rows have dividers only between them, with none after the administrator row.
        ChoiceRow(Icons.Rounded.Person, "Espace client", "Accueil, panier et commandes", enabled = true, onClick = onClient)
        HorizontalDivider(color = Somba.line)
        ChoiceRow(Icons.Rounded.Storefront, "Espace magasin", "Choisir un magasin", enabled = true, onClick = onStores)
        HorizontalDivider(color = Somba.line)
        ChoiceRow(Icons.Rounded.TwoWheeler, "Espace livreur", "Choisir un livreur", enabled = true, onClick = onDrivers)
        HorizontalDivider(color = Somba.line)
        ChoiceRow(
            Icons.Rounded.AdminPanelSettings,
            "Espace administrateur",
            "Commandes, produits, magasins et livreurs",
            enabled = true,
            onClick = onAdmin,
        )
    }
}

/** Shows a spinner while loading, the error with a retry button, or the loaded choices. */
@Composable
private fun ChoiceList(
    choices: Loadable<SpaceChoices>,
    onRetry: () -> Unit,
    content: LazyListScope.(SpaceChoices) -> Unit,
) {
    // Loading is matched by equality, while Failed and Ready are matched with is, which
    // smart-casts choices so that message and data can be read.
    when (choices) {
        Loadable.Loading -> Box(
            Modifier.fillMaxWidth().padding(32.dp),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator(color = Somba.green) }

        is Loadable.Failed -> Column(
            Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(choices.message, style = MaterialTheme.typography.bodyMedium, color = Somba.muted)
            // onRetry increments the caller's retry counter, and the restarted load switches this
            // list back to the spinner.
            TextButton(onClick = onRetry) { Text("Réessayer") }
        }

        is Loadable.Ready -> Card(
            Modifier.padding(horizontal = 16.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            // heightIn caps the card at 460 dp so a long list scrolls inside the sheet. The
            // content lambda runs in LazyListScope with the loaded data, so each caller adds its
            // own items.
            LazyColumn(Modifier.heightIn(max = 460.dp)) { content(choices.data) }
        }
    }
}

@Composable
internal fun EmptyChoice(text: String) {
    // Padding of 18 dp gives the empty message roughly the spacing of a list row inside the card.
    Text(
        text,
        Modifier.padding(18.dp),
        style = MaterialTheme.typography.bodyMedium,
        color = Somba.muted,
    )
}

@Composable
private fun ChoiceRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // When enabled is false the row is drawn in muted colours, loses its chevron and cannot be
    // clicked; when true it uses the green icon tile and ink title.
    ListItem(
        headlineContent = {
            Text(title, fontWeight = FontWeight.SemiBold, color = if (enabled) Somba.ink else Somba.muted, maxLines = 1)
        },
        supportingContent = { Text(subtitle, color = Somba.muted, maxLines = 1) },
        leadingContent = {
            Box(
                Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(
                    if (enabled) Somba.greenSoft else Somba.line,
                ),
                contentAlignment = Alignment.Center,
            ) {
                // contentDescription is null because the title text beside the icon already tells
                // accessibility services what the row is.
                Icon(
                    icon,
                    contentDescription = null,
                    tint = if (enabled) Somba.green else Somba.muted,
                )
            }
        },
        trailingContent = if (enabled) {
            { Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = Somba.muted) }
        } else {
            // A null trailingContent leaves the trailing slot empty instead of reserving space for
            // an absent chevron.
            null
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
    )
}
