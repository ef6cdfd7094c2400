package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.scaleIn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalHapticFeedback
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ReviewInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.validTip
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

// Review flow shown in a modal bottom sheet.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewSheet(
    order: Order,
    onSubmit: suspend (ReviewInput) -> Result<Order>,
    onUploadPhoto: suspend (Context, Uri) -> Result<String>,
    onDismiss: () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val driver = order.driver
    // A null driver or a blank name gives "". For example, "  Ana Lopez " becomes "Ana".
    val firstName = driver?.name?.trim()?.split(" ")?.firstOrNull().orEmpty()

    // State; most of it resets when the order changes.
    val stars = remember(order.id) { mutableIntStateOf(0) }
    val note = remember(order.id) { mutableStateOf("") }
    val driverStars = remember(order.id) { mutableIntStateOf(0) }
    val driverNote = remember(order.id) { mutableStateOf("") }
    // The tip starts from the tip already on the order, not from zero.
    val tip = remember(order.id) { mutableIntStateOf(order.tip) }
    val tags = remember(order.id) { mutableStateMapOf<String, String>() }
    val productIssues = remember(order.id) { mutableStateListOf<String>() }
    val orderIssues = remember(order.id) { mutableStateListOf<String>() }
    val driverIssues = remember(order.id) { mutableStateListOf<String>() }
    val photos = remember(order.id) { mutableStateListOf<String>() }
    val optionalNote = remember(order.id) { mutableStateOf<String?>(null) }
    // Unlike the fields above, submitting, uploading and error are not keyed to order.id, so they
    // carry over when the order changes.
    val submitting = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val orderDefective = remember(order.id) { mutableStateOf<Order?>(null) }

    // Both issue flags are computed from driverIssues.
    val hasProductIssue = driverIssues.any { it in SombaConfig.PRODUCT_ISSUE_TAGS }
    val hasOrderIssue = driverIssues.any { it in SombaConfig.ORDER_ISSUES }
    // An order issue requires a note before submitting.
    val missingIssueNote = hasOrderIssue && optionalNote.value == null
    // A driver rating is required only when the order has a driver. Submitting is blocked while an
    // upload or a submit is running, which prevents a second submit before the first returns.
    val canSubmit = stars.intValue > 0 &&
        (driver == null || driverStars.intValue > 0) &&
        validTip(tip.intValue) &&
        !uploading.value &&
        !submitting.value &&
        !missingIssueNote

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Somba.canvas,
    ) {
        // Content switches once a result order is set.
        AnimatedContent(
            targetState = orderDefective.value != null,
            transitionSpec = { (fadeIn() + scaleIn(initialScale = 0.92f)) togetherWith fadeOut() },
            label = "review",
        ) { defective ->
            ReviewSheetPanel(order, onDismiss, orderDefective, driver, firstName, missingIssueNote, scope, stars, note, driverStars, driverNote, tip, tags, productIssues, orderIssues, driverIssues, hasProductIssue, photos, hasOrderIssue, optionalNote, onSubmit, haptic, canSubmit, error, onUploadPhoto, submitting, uploading, this, defective)
        }
    }
}
