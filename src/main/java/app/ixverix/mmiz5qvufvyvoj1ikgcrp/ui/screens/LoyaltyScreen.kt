/*
 * Renders the loyalty-card screen: it loads the user's cards from AppViewModel, shows a status
 * message, a spinner or the list of saved cards, and composes sheets and dialogs on top to add,
 * edit, show full-screen or remove a card. LoyaltyScreen keeps one state per overlay, and each
 * overlay is composed only while its state is set, so writing or clearing that state opens or
 * closes it. Saving goes through LoyaltyAddFlow, which scans a card or opens TypeCodeDialog, calls
 * saveLoyaltyCard and then reports through onDone. rescan, onCardSaved and onCardUpdated write
 * notice as a storeId paired with a message, and SavedCardContent draws a status ending in a check
 * mark as a success.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.rounded.CardMembership
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LoyaltyCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.BARCODE_TYPES
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.CashierButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.LoyaltyCodeView
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.LoyaltyFullscreen
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.StoreLogo
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.YellowButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.barcodeFits
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.hexColor
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.normalizeForType
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.scanLoyaltyCard
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The when inside the Scaffold picks one body: sign-in message, spinner, error with retry, empty
 * message or the card list. Loading and error replace the list only while no card is held, so a
 * reload keeps cards that are already loaded on screen.
 */
@Composable
fun LoyaltyScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Keyed on Unit, so loadLoyalty runs once when the screen enters composition and not on each
    // recomposition; the retry button of the error message calls it again.
    LaunchedEffect(Unit) { vm.loadLoyalty() }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    var showStorePicker by remember { mutableStateOf(false) }
    var addCard by remember { mutableStateOf<LoyaltyCard?>(null) }
    // editing, showing and removing are kept as MutableState holders as well as delegated vars
    // because the holders themselves are handed to SavedCardItem and confirmRemove, which write
    // them directly.
    val editing = remember { mutableStateOf<LoyaltyCard?>(null) }
    var editCard by editing
    val showing = remember { mutableStateOf<LoyaltyCard?>(null) }
    var fullscreenCard by showing // fullscreen barcode
    val removing = remember { mutableStateOf<LoyaltyCard?>(null) }
    var removeCard by removing   // remove confirmation
    // Store whose card is being saved, and the last notice with the store it belongs to.
    val busyStore = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<Pair<String, String>?>(null) }
    var pendingRegisterCard by remember { mutableStateOf<LoyaltyCard?>(null) }
    // Card whose save flow last finished: set by the onDone of both flows, cleared when the add
    // button is pressed or when the card of that same store is removed.
    var pendingVerify by remember { mutableStateOf<LoyaltyCard?>(null) }

    // Cards of the current city first
    val allCards = vm.loyaltyCards
        .sortedByDescending { it.cityId == vm.cityId }
    // Only cards that already hold a code count as saved cards, while allCards, including stores
    // without a code, still feeds the store picker and the empty checks. SavedCardContent depends
    // on this filter because it reads card.code with !!. The sort above is stable and puts true
    // before false, so within each group the view model's order is kept.
    val storeCards = allCards
        .filter { !it.code.isNullOrBlank() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsLoyaltyScreen.screenTitle,
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "Retour")
                    }
                },
                windowInsets = WindowInsets.statusBars,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Somba.canvas,
                    navigationIconContentColor = Somba.green,
                    titleContentColor = Somba.green
                )
            )
        },
        containerColor = Somba.canvas
    ) { padding ->
        when {
            // Tested first, so a signed-out user sees this message even when vm.loyaltyCards is
            // not empty.
            vm.user == null -> Message(padding, "Connectez-vous pour enregistrer vos cartes fidélité.")
            vm.loyaltyLoading && allCards.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator(color = Somba.green)
            }
            // The only Message here given a retry lambda, so it is the only one that shows the
            // Réessayer button.
            vm.loyaltyError != null && allCards.isEmpty() -> Message(padding, vm.loyaltyError!!, { vm.loadLoyalty() })
            // Reached only once loading is false, loyaltyError is null and the view model returned
            // no store at all.
            allCards.isEmpty() -> Message(
                padding,
                "Aucun magasin n'accepte encore de carte fidélité dans l'application. Revenez bientôt !"
            )
            else -> LazyColumn(
                Modifier.fillMaxSize().navigationBarsPadding(),
                contentPadding = PaddingValues(16.dp, padding.calculateTopPadding() + 4.dp, 16.dp, 32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                item {
                    Text(
                        "Présentez le code-barres en caisse pour ne jamais manquer une réduction.",
                        color = Somba.inkSecondary, fontSize = 13.sp, lineHeight = 18.sp,
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp)
                    )
                    Text(
                        "Une fois la carte enregistrée, l'application l'associe automatiquement à vos commandes.",
                        color = Somba.inkMuted, fontSize = 11.sp, lineHeight = 15.sp,
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp)
                    )
                }

                // Shown when stores exist but none has a saved code yet; in that case the add
                // button below reads "Ajouter ma première carte".
                if (storeCards.isEmpty()) {
                    item {
                        Text(
                            "Aucun magasin n'accepte de carte de fidélité dans l'application pour le moment.",
                            color = Somba.inkMuted, fontSize = 12.sp, lineHeight = 16.sp,
                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp)
                        )
                    }
                }

                // storeId is the item key, so it must be unique within storeCards, since
                // LazyColumn rejects duplicate keys; stable keys also keep each row's state when
                // the order changes.
                items(storeCards.size, key = { storeCards[it].storeId }) {
                    // The state holders are passed rather than their current values, so writes
                    // made through them recompose this screen and open the matching overlay.
                    SavedCardItem(storeCards, context, scope, vm, haptic, busyStore, notice, showing, editing, removing)(this, it)
                }

                item {
                    YellowButton(
                        text = if (storeCards.isEmpty()) "Ajouter ma première carte" else "Ajouter une carte",
                        onClick = { pendingVerify = null; showStorePicker = true },
                        modifier = Modifier.fillMaxWidth(),
                        icon = { Icon(Icons.Default.Add, contentDescription = null) }
                    )
                }
            }
        }
    }

    // Offers every store from allCards, including stores that already have a card; picking one
    // closes the sheet and starts the add flow for that card in the same click.
    if (showStorePicker) {
        StorePickerSheet(
            stores = allCards,
            onPick = { c -> showStorePicker = false; addCard = c },
            onDismiss = { showStorePicker = false }
        )
    }

    // Add card flow
    addCard?.let { card ->
        LoyaltyAddFlow(
            card, vm,
            onDone = { addCard = null; pendingVerify = card }
        )
    }

    // Edit card flow
    editCard?.let { card ->
        LoyaltyAddFlow(
            card, vm,
            onDone = { editCard = null; pendingVerify = card }
        )
    }

    // Fullscreen barcode
    fullscreenCard?.let { card ->
        LoyaltyFullscreen(
            title = card.storeName,
            code = card.code ?: "",
            format = card.format,
            mode = card.mode,
            onClose = { fullscreenCard = null }
        )
    }

    // Remove confirmation
    removeCard?.let { card ->
        AlertDialog(
            onDismissRequest = { removeCard = null },
            confirmButton = {
                TextButton(onClick = {
                    if (pendingVerify?.storeId == card.storeId) pendingVerify = null
                    confirmRemove(scope, removing, vm, card, notice)
                }) { Text("Supprimer") }
            },
            dismissButton = { TextButton(onClick = { removeCard = null }) { Text("Annuler") } },
            title = { Text("Supprimer la carte ?") },
            text = { Text("La carte ${card.storeName} ne sera plus jointe à vos commandes.") }
        )
    }
}

/**
 * Sheet that saves a card for one store. The scan button sends the scanner's code and format
 * straight to save, while the typing button opens TypeCodeDialog over the sheet, which uses the
 * same save. onDone is called after a successful save and also when the sheet is closed while
 * idle, so a caller that sets pendingVerify in onDone sets it in both cases.
 */
@Composable
private fun LoyaltyAddFlow(
    card: LoyaltyCard,
    model: AppViewModel,
    onDone: () -> Unit,
) {
    // Save coroutines run in this composition's scope, so they are cancelled if the flow leaves
    // composition.
    val scope = rememberCoroutineScope()
    val feedback = LocalHapticFeedback.current
    val context = androidx.compose.ui.platform.LocalContext.current
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Pick composes only the sheet; Type also composes TypeCodeDialog above it, and dismissing
    // that dialog goes back to Pick.
    var step by remember { mutableStateOf(AddStep.Pick) }

    // saving is set before the launch, so both buttons ignore taps at once. saveLoyaltyCard's
    // Result drives the outcome: success gives a haptic and onDone, failure puts the exception
    // message, or the French fallback when it has none, into error.value.
    fun save(number: String, format: String) {
        saving.value = true
        error.value = null
        scope.launch {
            val result = model.saveLoyaltyCard(card.storeId, number, format)
            result.onSuccess {
                feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                // Both callers clear their card state in onDone, which removes this sheet and any
                // open dialog from composition.
                onDone()
            }
            result.onFailure { error.value = it.message ?: "Enregistrement impossible. Réessayez." }
            // Cleared after either outcome, so a failed save enables the buttons again for another
            // try.
            saving.value = false
        }
    }

    // mode only chooses the instructions: "barcode" gets the scan-oriented text, any other value,
    // null included, the number-oriented one.
    val input = card.mode

    // Closing the sheet during a save is ignored, so the result of the request is still shown in
    // this sheet.
    Sheet(title = "Ma carte ${card.storeName}", onClose = { if (!saving.value) onDone() }) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StoreLogo(card.asStore, size = 44.dp)
                Spacer(Modifier.width(12.dp))
                Text(
                    if (input == "barcode") {
                        "Ce magasin scanne la carte à la caisse. " +
                            "Scannez votre carte avec l'appareil photo : le même code-barres " +
                            "sera joint à vos commandes."
                    } else {
                        "Ce magasin prend votre numéro de carte. " +
                            "Scannez la carte ou tapez le numéro."
                    },
                    color = Somba.ink,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // While saving, the label turns into a progress text with a spinner and taps return
            // early; scan errors go to error.value instead of to the parent.
            YellowButton(
                text = if (saving.value) "Enregistrement…" else "Scanner ma carte",
                onClick = {
                    if (saving.value) return@YellowButton
                    error.value = null
                    scanLoyaltyCard(
                        context = context,
                        onResult = ::save,
                        onError = { error.value = it },
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (saving.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Somba.onYellow,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(Icons.Rounded.QrCodeScanner, null, tint = Somba.onYellow)
                }
            }
            // error is cleared before TypeCodeDialog opens, so a message from an earlier scan does
            // not carry into the dialog.
            OutlinedButton(
                onClick = {
                    if (saving.value) return@OutlinedButton
                    error.value = null
                    step = AddStep.Type
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Rounded.Keyboard, null, tint = Somba.blue, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Taper le numéro à la place", color = Somba.ink)
            }
            // Shows failures from both the scanner and the save; TypeCodeDialog receives the same
            // value.
            error.value?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Somba.redSoft)
                        .padding(10.dp),
                    color = Somba.red,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    // The dialog gets the live saving flag and error, so a save started from it shows progress and
    // failure inside the dialog as well.
    if (step == AddStep.Type) {
        TypeCodeDialog(card, saving.value, error.value, onDismiss = { step = AddStep.Pick }, onSave = ::save)
    }
}

/** Feuille du bas avec son titre ; [onClose] quand on la ferme. */
@Composable
private fun Sheet(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    // Swiping the sheet down or tapping outside it calls onClose; the column adds navigation bar
    // padding so content stays above the bar.
    ModalBottomSheet(onDismissRequest = onClose, containerColor = Somba.canvas) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = Somba.green)
            Spacer(Modifier.height(12.dp))
            content()
        }
    }
}

/**
 * Whitespace is removed before the last four characters are taken. Example: "4125 0501 2345 67"
 * gives "•••• 4567", a two-character code "12" gives "•••• 12", and null leaves nothing after the
 * dots.
 */
fun maskedLoyaltyCode(code: String?): String {
    val cleaned = code.orEmpty().filterNot { it.isWhitespace() }
    val last4 = cleaned.takeLast(4)
    return "•••• $last4"
}

private fun isBusy(state: MutableState<Boolean>) = state.value
private fun setBusy(state: MutableState<Boolean>, busy: Boolean) { state.value = busy }
private fun selectedCard(state: MutableState<LoyaltyCard?>) = state.value
private fun pendingCard(state: MutableState<LoyaltyCard?>) = state.value
private fun editedCard(state: MutableState<LoyaltyCard?>) = state.value
private fun removedCard(state: MutableState<LoyaltyCard?>) = state.value
private fun storeIdNotice(state: MutableState<String>) = state.value
private fun currentNotice(state: MutableState<Pair<String, String>?>) = state.value

// Scans a new code for the card; a scan error is shown as the card's notice.
internal fun rescan(
    context: Context,
    notice: MutableState<Pair<String, String>?>,
    scope: CoroutineScope,
    noticeId: MutableState<String?>,
    model: AppViewModel,
    haptics: HapticFeedback,
    card: LoyaltyCard,
) {
    // Clears the single shared notice, whichever store it belonged to, so an old message does not
    // stay on screen during the new scan.
    notice.value = null
    // noticeId is set to this store only once a code has been scanned, right before the save task
    // starts; a scan error sets notice for the store but leaves noticeId unchanged.
    scanLoyaltyCard(context, { code, format ->
        noticeId.value = card.storeId
        scope.launch { SaveCardTask(model, card, code, format, haptics, notice, noticeId).run() }
    }, { message ->
        notice.value = card.storeId to message
    })
}

/**
 * Clears the given state holder and posts a success notice for the store; the trailing check mark
 * is what makes SavedCardContent draw it in green.
 */
private fun onCardSaved(
    card: LoyaltyCard,
    savedCard: MutableState<LoyaltyCard?>,
    notice: MutableState<Pair<String, String>?>,
) {
    savedCard.value = null
    notice.value = card.storeId to "Carte enregistrée ✓"
}

/**
 * Same as onCardSaved with the update wording, which also ends in the check mark.
 */
private fun onCardUpdated(
    card: LoyaltyCard,
    updatedCard: MutableState<LoyaltyCard?>,
    notice: MutableState<Pair<String, String>?>,
) {
    updatedCard.value = null
    notice.value = card.storeId to "Carte mise à jour ✓"
}

private fun confirmRemove(
    scope: CoroutineScope,
    removedCard: MutableState<LoyaltyCard?>,
    model: AppViewModel,
    card: LoyaltyCard,
    notice: MutableState<Pair<String, String>?>,
) {
    // The state is cleared before the delete is launched, so the confirmation dialog closes at
    // once instead of waiting for the request; the outcome is left to DeleteCardTask with the
    // notice holder.
    removedCard.value = null
    scope.launch { DeleteCardTask(model, card, notice).run() }
}

/**
 * Static placeholder card with no parameters or state.
 */
@Composable
internal fun EmptyCards() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(
                imageVector = Icons.Default.QrCode,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(34.dp),
            )
            Text("Aucune carte pour le moment", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text(
                "Cliquez sur « Adhérer » en haut pour ajouter des cartes où vous faites vos courses.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Colours the card from the store's logo colours via hexColor and hands everything to
 * SavedCardContent: isBusy becomes its loading flag, errorMessage its status, and onShow is called
 * by both the code view and the cashier button.
 */
@Composable
internal fun SavedCard(
    card: LoyaltyCard,
    isBusy: Boolean,
    errorMessage: String?,
    onShow: () -> Unit,
    onRescan: () -> Unit,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
) {
    val background = hexColor(card.logoColor)
    val onBackground = hexColor(card.logoTextColor, Color.White)

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = background),
    ) {
        // Called on the Card's ColumnScope, so the content is laid out inside the card's column.
        SavedCardContent(card, onShow, errorMessage, isBusy, onBackground, onEdit, onRescan, onRemove)
    }
}

/**
 * Expects a non-null card.code, because LoyaltyCodeView receives card.code!!. While loading, a
 * spinner sits next to the store name and the edit, rescan and remove buttons are disabled, so no
 * second action starts for the same card.
 */
@Composable
private fun ColumnScope.SavedCardContent(card: LoyaltyCard, onCashier: () -> Unit, status: String?, loading: Boolean, accent: Color, onEdit: () -> Unit, onRescan: () -> Unit, onRemove: () -> Unit) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Color.White).padding(2.dp)) {
                StoreLogo(store = card.asStore, size = 44.dp)
            }
            Spacer(Modifier.width(12.dp))
            // Takes the remaining width, so the spinner sits at the end of the row and a long
            // store name wraps instead of pushing it off.
            Column(modifier = Modifier.weight(1f)) {
                Text(card.storeName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = accent)
                // Example: mode "barcode" with code "4125 0501 2345 67" reads "Se scanne à la
                // caisse · •••• 4567"; any other mode gives "Se donne par numéro".
                Text("${if (card.mode == "barcode") "Se scanne à la caisse" else "Se donne par numéro"} · ${maskedLoyaltyCode(card.code)}", style = MaterialTheme.typography.bodySmall, color = accent.copy(alpha = 0.8f))
            }
            if (loading) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = accent, strokeWidth = 2.dp)
        }
        // Tapping the code view and the cashier button below both call onCashier.
        LoyaltyCodeView(card.code!!, card.format, card.mode, onExpand = onCashier)
        CashierButton(onCashier)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onEdit, enabled = !loading) {
                Text("Modifier", color = accent, fontWeight = FontWeight.Bold)
            }
            TextButton(onClick = onRescan, enabled = !loading) { Text("Scanner à nouveau", color = accent) }
            // The weighted spacer pushes Retirer to the right edge, away from the two other
            // actions.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onRemove, enabled = !loading) { Text("Retirer", color = accent.copy(alpha = 0.75f)) }
        }
        status?.let {
            // A status ending with a check mark is shown as a success
            val ok = it.endsWith("✓")
            Text(
                it, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold,
                color = if (ok) Somba.green else Somba.red,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(if (ok) Somba.greenSoft else Somba.redSoft).padding(10.dp)
            )
        }
    }
}

/**
 * skipPartiallyExpanded opens the sheet fully so the list shows at once; rows are keyed by
 * storeId, which must be unique in stores.
 */
@Composable
private fun StorePickerSheet(stores: List<LoyaltyCard>, onPick: (LoyaltyCard) -> Unit, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Somba.canvas) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Text("Quel magasin ?", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = Somba.green)
            Text("Choisissez le magasin de votre carte fidélité.", style = MaterialTheme.typography.bodyMedium, color = Somba.muted)
            Spacer(Modifier.height(12.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(stores, key = { it.storeId }) { s ->
                    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = PickStoreAction(onPick, s)).padding(vertical = 12.dp)) {
                        Icon(Icons.Rounded.Storefront, null, tint = Somba.green)
                        Spacer(Modifier.width(12.dp))
                        Text(s.storeName, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold, color = Somba.ink)
                    }
                }
            }
        }
    }
}

/**
 * Centred full-screen message for each non-list state of LoyaltyScreen; the Réessayer button
 * appears only when retry is given.
 */
@Composable
private fun Message(padding: PaddingValues, text: String, retry: (() -> Unit)? = null) {
    Column(Modifier.fillMaxSize().padding(padding).padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Icon(Icons.Rounded.CardMembership, null, modifier = Modifier.size(56.dp), tint = Somba.green)
        Spacer(Modifier.height(12.dp))
        Text(text, style = MaterialTheme.typography.bodyLarge, color = Somba.ink, textAlign = TextAlign.Center)
        if (retry != null) TextButton(onClick = retry) { Text("Réessayer") }
    }
}

// ---------------------------------------------------------------------------
// Typed-code editor
// ---------------------------------------------------------------------------
@Composable
private fun TypeCodeDialog(
    card: LoyaltyCard,
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSave: (code: String, format: String) -> Unit,
) {
    // Starts from the card's saved code, so editing shows the current value; the state has no
    // remember keys, so the user's edits survive recomposition.
    var code by remember { mutableStateOf(card.code ?: "") }
    // Example: a card whose format is not among the first values of BARCODE_TYPES opens with
    // CODE_128 selected.
    var format by remember {
        // Keep the card's format only when it is a known barcode type
        mutableStateOf((if (BARCODE_TYPES.any { it.first == card.format }) card.format else null) ?: "CODE_128")
    }
    // parts only switches the placeholder between a single code and a comma-separated example; the
    // typed text reaches normalizeForType unchanged either way, and picking a format turns it off.
    var parts by remember { mutableStateOf(false) }

    // Recomputed on each recomposition from the current text and format, so the hints below follow
    // every keystroke and format change.
    val cleaned = normalizeForType(code, format)
    val tooShort = cleaned.length < 3
    // fits is false whenever tooShort is true, so barcodeFits is only asked about codes with at
    // least 3 normalised characters.
    val fits = !tooShort && barcodeFits(cleaned, format)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { if (fits && !busy) onSave(cleaned, format) },
            ) {
                Text(
                    if (busy) "Enregistrement…" else "Enregistrer",
                    color = Somba.green,
                    fontWeight = FontWeight.Bold,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Annuler") }
        },
        title = { Text("Carte ${card.storeName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text(
                    "Tapez le code de votre carte tel qu'il est écrit.",
                    color = Somba.secondaryText,
                    style = MaterialTheme.typography.bodySmall,
                    fontSize = 12.sp,
                )

                Text("Format du code-barres", color = Somba.secondaryText, style = MaterialTheme.typography.labelSmall)
                // One chip per BARCODE_TYPES entry, where first is the stored format and second
                // the label shown; the selected chip is filled green.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    BARCODE_TYPES.forEach { entry ->
                        val on = format == entry.first
                        Surface(
                            shape = CircleShape,
                            color = if (on) Somba.green else Somba.green.copy(alpha = 0.10f),
                            onClick = {
                                format = entry.first
                                parts = false
                            },
                        ) {
                            Text(
                                entry.second,
                                color = if (on) Color.White else Somba.green,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                            )
                        }
                    }
                }

                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    placeholder = {
                        Text(if (parts) "1234567890123, 12345678" else "41250501234567")
                    },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                    modifier = Modifier.fillMaxWidth(),
                )

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(
                        checked = parts,
                        onCheckedChange = { parts = it },
                        modifier = Modifier.size(40.dp, 24.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Multi-parties (séparer par des virgules)", fontSize = 12.sp)
                }

                when {
                    // tooShort is tested before !fits: since fits is also false for short codes,
                    // the reverse order would show the "trop long" message for an empty field.
                    tooShort -> Text("Saisissez le code.", color = Color(0xFFD97706), fontSize = 12.sp)
                    !fits -> Text("Ce code est trop long : il ne tiendra pas dans le code-barres.", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
                // The parent's save or scan error is shown in addition to the local hints.
                if (error != null) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }
        },
    )
}
