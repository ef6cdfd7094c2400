package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.OrderPhoto
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.EmptyState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * Used only while the code is blocked and the rider is en route. Otherwise refresh runs every 20
 * s.
 */
private const val BLOCKED_REFRESH_MS = 5_000L

@Composable
fun DriverOrderDetailScreen(model: DriverSpaceViewModel, orderId: Long, onBack: () -> Unit) {
    val ready = model.orders as? Loadable.Ready
    val order = ready?.data?.firstOrNull { it.id == orderId }
    // Refresh faster while the delivery code is blocked and the rider is on the way.
    val refreshMs = if (order != null && order.codeBlocked && order.status == "Motard en route") BLOCKED_REFRESH_MS else 20_000L
    // Remembered per model so the refresh callback keeps the same identity across recompositions.
    // Its Boolean argument is ignored. The first load is Initial; once orders are Ready, reloads
    // are Silent.
    AutoRefreshEffect(refreshMs, remember(model) {
        { _: Boolean -> model.load(if (model.orders is Loadable.Ready) StaffLoad.Silent else StaffLoad.Initial) }
    })
    val snackbarState = remember { SnackbarHostState() }
    val message = model.message
    // Keyed on the message value, so a new message restarts the effect. The effect reads the
    // current message again and consumes it before the suspending showSnackbar call.
    LaunchedEffect(message) {
        model.message?.let {
            model.consumeMessage()
            snackbarState.showSnackbar(it)
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(order?.displayNumber ?: "Livraison", style = MaterialTheme.typography.titleLarge)
                        if (order != null) {
                            Text(
                                "Commandée ${waitLabel(order.createdAt)}",
                                color = Color.White.copy(alpha = .75f),
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour") } },
                windowInsets = WindowInsets.statusBars,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Somba.greenDark,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbarState) },
        containerColor = Somba.canvas,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when {
                // The spinner shows only while the list is not Ready. A Ready list without this id
                // falls through to the empty state, so a reassigned order never spins forever.
                order == null && model.orders !is Loadable.Ready -> {
                    CircularProgressIndicator(Modifier.align(Alignment.Center), color = Somba.green)
                }
                order == null -> {
                    EmptyState(
                        emoji = "🔎",
                        title = "Commande introuvable",
                        subtitle = "Elle a peut-être été réattribuée. Revenez à la liste et actualisez.",
                        modifier = Modifier.fillMaxWidth().align(Alignment.Center),
                    )
                }
                else -> {
                    // A missing or blank support phone falls back to the fixed number.
                    val phone = model.support?.phone?.takeIf { it.isNotBlank() } ?: "0810000000"
                    // Rebuilt whenever a refresh yields a new order value, so the action never
                    // holds a stale order.
                    val refreshOrder = remember(model, order) { orderRefreshAction(model, order) }
                    // Busy keys look like "<orderId>:<kind>" or "photo:<photoId>".
                    val busyDocs = model.busyPhotos.filter { it.startsWith("${order.id}:") }.map { it.substringAfter(':') }.toSet()
                    // Only "photo:" keys with a numeric id count. Other suffixes are dropped by
                    // toLongOrNull, and "<orderId>:" keys can never start with "photo:".
                    val busyPhotoIds = model.busyPhotos.filter { it.startsWith("photo:") }.mapNotNull { it.substringAfter(':').toLongOrNull() }.toSet()
                    DriverOrderBody(
                        order = order,
                        phone = phone,
                        refreshOrder = refreshOrder,
                        onBack = onBack,
                        actions = DriverPhotoActions(
                            upload = remember(model, order) { { kind: String, jpeg: ByteArray -> model.uploadPhoto(order, kind, jpeg, order.photos.filter { it.kind == kind }) } },
                            uploadBusyDocs = busyDocs,
                            uploadBusy = busyPhotoIds,
                            uploadPod = remember(model, order) { { kind: String, jpeg: ByteArray -> model.uploadPhoto(order, kind, jpeg) } },
                            deletePhoto = remember(model, order) { { photo: OrderPhoto -> model.deletePhoto(order, photo) } },
                            reloadPhotos = remember(model) { model::reloadPhotos },
                            uploadRxOriginal = remember(model, order) { { jpeg: ByteArray -> model.uploadRxOriginal(order, jpeg) } },
                        ),
                    )
                }
            }
        }
    }
}
