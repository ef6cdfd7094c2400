/*
 * Turns a stored loyalty-card code and a format name into a scannable barcode image and shows it
 * to the driver, the customer and the store. Format names are plain strings shared by
 * `BARCODE_TYPES`, the ML Kit scan result and ZXing encoding, with "CODE_128" used wherever a name
 * is blank, unknown or cannot encode the code. `LoyaltyCodeView` draws the code through
 * `encodeBarcode`. The driver card and the store panel each keep a local `fullscreen` flag that
 * opens `LoyaltyFullscreen`, which raises screen brightness and keeps the screen on while it is
 * shown. Whether points are credited is read from `creditedAt`; the store panel only reports the
 * toggle back through `onCredited`.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.view.WindowManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ZoomOutMap
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.OrderLoyalty
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter

// --- Carte fidélité du magasin ---

private val ML_KIT_NAMES = mapOf(
    Barcode.FORMAT_CODE_128 to "CODE_128",
    Barcode.FORMAT_CODE_39 to "CODE_39",
    Barcode.FORMAT_CODE_93 to "CODE_93",
    Barcode.FORMAT_CODABAR to "CODABAR",
    Barcode.FORMAT_EAN_13 to "EAN_13",
    Barcode.FORMAT_EAN_8 to "EAN_8",
    Barcode.FORMAT_ITF to "ITF",
    Barcode.FORMAT_UPC_A to "UPC_A",
    Barcode.FORMAT_UPC_E to "UPC_E",
    Barcode.FORMAT_QR_CODE to "QR_CODE",
    Barcode.FORMAT_PDF417 to "PDF417",
    Barcode.FORMAT_DATA_MATRIX to "DATA_MATRIX",
    Barcode.FORMAT_AZTEC to "AZTEC",
)

// Types proposés : nom interne du format et libellé affiché.
val BARCODE_TYPES = listOf(
    "CODE_128" to "Code 128",
    "EAN_13" to "EAN-13",
    "EAN_8" to "EAN-8",
    "CODE_39" to "Code 39",
    "QR_CODE" to "QR code",
    "UPC_A" to "UPC-A",
    "UPC_E" to "UPC-E",
    "ITF" to "ITF",
    "CODE_93" to "Code 93",
    "CODABAR" to "Codabar",
    "PDF417" to "PDF417",
    "DATA_MATRIX" to "Data Matrix",
    "AZTEC" to "Aztec",
)

/**
 * `valueOf` throws for any name that is not a ZXing enum constant, so blank or unknown names
 * become Code 128. "PDF417" is the one internal name that differs from its enum constant
 * (`PDF_417`); every other name in `BARCODE_TYPES` matches its constant as written.
 */
private fun zxingFormat(name: String): BarcodeFormat =
    runCatching { BarcodeFormat.valueOf(if (name == "PDF417") "PDF_417" else name) }
        .getOrDefault(BarcodeFormat.CODE_128)

/**
 * Only these three 2D formats are drawn in a square box; PDF_417 is 2D but is treated as a wide,
 * linear-style code.
 */
private fun isSquare(format: BarcodeFormat) = format == BarcodeFormat.QR_CODE ||
    format == BarcodeFormat.DATA_MATRIX || format == BarcodeFormat.AZTEC

// Dessine le code en bitmap noir et blanc ; le booléen indique un format carré.
private fun drawBarcode(s: String, format: BarcodeFormat): Pair<Bitmap, Boolean> {
    // Requested sizes: square formats 600×600 with a 1-module margin, PDF_417 1000×360, and every
    // other format 1000×300 with an 8-module margin.
    val square = isSquare(format)
    val w = if (square) 600 else 1000
    val h = if (square) 600 else if (format == BarcodeFormat.PDF_417) 360 else 300
    // `encode` throws when the content is not valid for the format, for example letters in an
    // EAN_13 code; `encodeBarcode` catches this.
    val matrix = MultiFormatWriter().encode(
        s, format, w, h,
        mapOf(EncodeHintType.MARGIN to if (square) 1 else 8),
    )
    // Un pixel par module de la matrice.
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix[i % matrix.width, i / matrix.width]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    // The bitmap uses the matrix's own width and height rather than `w` and `h`, since the
    // row-major index above depends on them. For example, with width 1000, index 1005 maps to x=5,
    // y=1.
    val bitmap = Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    return bitmap to square
}

/**
 * Returns null only when both the chosen format and Code 128 throw. `LoyaltyCodeView` then shows
 * just the printed number.
 */
private fun encodeBarcode(code: String, formatName: String): Pair<Bitmap, Boolean>? = runCatching {
    drawBarcode(code, zxingFormat(formatName))
}.getOrElse {
    // Si le format choisi ne peut pas encoder le code, on retombe sur Code 128.
    runCatching { drawBarcode(code, BarcodeFormat.CODE_128) }.getOrNull()
}

/**
 * A blank format counts as "CODE_128". Any name missing from `BARCODE_TYPES` also yields "Code
 * 128", which matches what `zxingFormat` draws in that case.
 */
fun barcodeTypeLabel(format: String): String =
    BARCODE_TYPES.firstOrNull { it.first == format.ifBlank { "CODE_128" } }?.second ?: "Code 128"

/**
 * Numeric formats lose every whitespace character, so "3 017620 422003" becomes "3017620422003".
 * Other formats keep their inner spaces and are only trimmed at the ends.
 */
fun normalizeForType(code: String, format: String): String = if (format in setOf(
        "EAN_13", "EAN_8", "UPC_A", "UPC_E", "ITF",
    )
) {
    code.filterNot { it.isWhitespace() }
} else {
    code.trim()
}

/**
 * Performs a small trial encode and discards the matrix; the result is true exactly when ZXing
 * accepts the code for that format. Blank formats are checked as Code 128, as they are when drawn.
 */
fun barcodeFits(code: String, format: String): Boolean = runCatching {
    MultiFormatWriter().encode(code, zxingFormat(format.ifBlank { "CODE_128" }), 200, 80)
}.isSuccess

// Code de plus de 6 caractères sans espace : imprimé en groupes de 4.
fun spacedCode(code: String): String = if (code.length > 6 && code.none { it.isWhitespace() }) {
    code.chunked(4).joinToString(" ")
} else {
    code
}

// Lance le scanner ML Kit et remonte le code lu avec son format (Code 128 si inconnu).
// Lecture vide ou scanner indisponible : on demande de taper le numéro.
fun scanLoyaltyCard(context: android.content.Context, onResult: (String, String) -> Unit, onError: (String) -> Unit) {
    // Auto-zoom lets the scanner zoom toward a barcode that is small or far from the camera.
    val options = GmsBarcodeScannerOptions.Builder().enableAutoZoom().build()
    // Exactly one callback fires per scan, from a Task listener after the scanner UI returns.
    GmsBarcodeScanning.getClient(context, options).startScan()
        .addOnSuccessListener { barcode ->
            val value = barcode.rawValue?.trim().orEmpty()
            // A missing raw value becomes an empty string after `orEmpty`, so it is reported the
            // same way as a blank read.
            if (value.isEmpty()) {
                onError("Code illisible. Réessayez avec plus de lumière, ou tapez le numéro.")
            } else {
                // ML Kit format codes not in `ML_KIT_NAMES`, such as an unknown format, are stored
                // as "CODE_128".
                onResult(value, ML_KIT_NAMES[barcode.format] ?: "CODE_128")
            }
        }
        .addOnFailureListener {
            onError("Le scanner n'est pas disponible sur ce téléphone pour l'instant. Tapez le numéro écrit sous le code-barres.")
        }
}

@Composable
fun LoyaltyCodeView(
    code: String,
    format: String,
    mode: String,
    modifier: Modifier = Modifier,
    large: Boolean = false,
    onExpand: (() -> Unit)? = null,
) {
    // Keyed on `code` and `format`, so the ZXing encode and pixel loop run again only when one of
    // them changes, not on every recomposition.
    val encoded = remember(code, format) { encodeBarcode(code, format.ifBlank { "CODE_128" }) }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .then(if (onExpand != null) Modifier.clickable { onExpand() } else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (encoded != null) {
            val (bitmap, square) = encoded
            // Converts the cached Android bitmap once per bitmap instance.
            val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }
            Image(
                bitmap = imageBitmap,
                contentDescription = "Code-barres $code",
                modifier = if (square) {
                    // Square codes take 85% of the width when large or 55% otherwise, with the
                    // height equal to the width. Linear codes fill the width at a fixed height of
                    // 170 dp or 110 dp.
                    Modifier.fillMaxWidth(if (large) 0.85f else 0.55f).aspectRatio(1f)
                } else {
                    Modifier.fillMaxWidth().height(if (large) 170.dp else 110.dp)
                },
                contentScale = ContentScale.FillBounds,
                filterQuality = FilterQuality.None,
            )
            // The spacer is emitted only together with the image, so a code that cannot be encoded
            // leaves no gap above the number.
            Spacer(Modifier.height(8.dp))
        }
        Text(
            spacedCode(code),
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
            fontSize = if (large) 28.sp else 20.sp,
            letterSpacing = 1.sp,
            color = Color.Black,
            textAlign = TextAlign.Center,
        )
        // The label is derived from `format` alone, so it says Code 128 both for blank formats and
        // for unknown ones.
        Text(barcodeTypeLabel(format), color = Somba.muted, style = MaterialTheme.typography.labelSmall)
        // The enlarge hint appears under the same condition that makes the card clickable.
        if (onExpand != null) {
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.ZoomOutMap, null, Modifier.size(14.dp), tint = Somba.muted)
                Spacer(Modifier.width(4.dp))
                Text("Toucher pour agrandir", color = Somba.muted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Walks down the chain of `ContextWrapper` base contexts until it finds an `Activity`. It returns
 * null if the chain ends without one, and the window changes below are then skipped.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

@Composable
fun LoyaltyFullscreen(title: String, code: String, format: String, mode: String, onClose: () -> Unit) {
    val activity = LocalContext.current.findActivity()
    // The previous brightness must be read before it is overwritten, so LoyaltyFullscreenDispose can restore it.
    DisposableEffect(Unit) {
        // `DisposableEffect(Unit)` runs this setup once when the dialog enters composition and
        // does not rerun on recomposition.
        val window = activity?.window
        val previousBrightness = window?.attributes?.screenBrightness
        window?.let {
            val attrs = it.attributes
            // A `screenBrightness` of 1f requests full brightness for this window only. The
            // modified attributes must be assigned back to the window for the change to apply.
            attrs.screenBrightness = 1f
            it.attributes = attrs
            it.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        LoyaltyFullscreenDispose(window, previousBrightness)
    }
    // Turning off `usePlatformDefaultWidth` lets the white box fill the whole screen instead of
    // the platform's narrower dialog width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The whole white area is clickable and closes the dialog, matching the "touchez pour
        // fermer" hint. A back press or outside dismissal also calls `onClose`.
        Box(
            Modifier.fillMaxSize().background(Color.White).clickable { onClose() },
            contentAlignment = Alignment.TopStart,
        ) {
            IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd).padding(12.dp), content = loyaltyCloseIconLambda)
            Column(
                Modifier.align(Alignment.Center).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(title, fontWeight = FontWeight.ExtraBold, color = Somba.green, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
                // Only mode "number" gets the tell-the-cashier text; any other mode, including
                // blank, gets the scanner instruction.
                Text(
                    if (mode == "number") "Donnez ce numéro au caissier" else "Présentez ce code au scanner de la caisse",
                    color = Color.Black,
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                )
                LoyaltyCodeView(code, format, mode, large = true)
                Text("Luminosité de l'écran au maximum · touchez pour fermer", color = Somba.muted, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
            }
        }
    }
}

@Composable
fun CashierButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Both the driver card and the store panel pass a callback that only sets their local
    // `fullscreen` flag.
    YellowButton(
        "Montrer à la caisse",
        onClick,
        modifier.fillMaxWidth(),
        icon = fullscreenIconLambda,
    )
}

// --- Vue conducteur ---
@Composable
fun DriverLoyaltyCard(order: Order, modifier: Modifier = Modifier) {
    // With no loyalty card on the order, the card emits nothing, and the fullscreen dialog can
    // never open.
    val loyalty = order.loyalty ?: return
    // `remember` without keys ties this flag to this card's place in the composition, so it resets
    // whenever the card leaves the screen.
    var fullscreen by remember { mutableStateOf(false) }
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Somba.yellowSoft)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Carte fidélité du client", fontWeight = FontWeight.Bold, color = Somba.ink, style = MaterialTheme.typography.titleMedium)
        Text(
            if (loyalty.mode == "number") "Au magasin, donnez ce numéro au caissier pour créditer les points du client."
            else "Au magasin, montrez ce code au caissier : il le scanne pour créditer les points du client.",
            color = Somba.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        // Tapping the code and pressing the button both open the same dialog.
        LoyaltyCodeView(loyalty.code, loyalty.format, loyalty.mode, onExpand = { fullscreen = true })
        CashierButton(onClick = { fullscreen = true })
        if (loyalty.creditedAt != null) {
            LoyaltyCheckLine("Points fidélité crédités ✓")
        }
    }
    // The dialog is composed outside the Column. Its close callback clears the flag, which removes
    // it from composition and disposes its brightness effect.
    if (fullscreen) {
        LoyaltyFullscreen("Carte fidélité · ${order.customerName}", loyalty.code, loyalty.format, loyalty.mode) { fullscreen = false }
    }
}

@Composable
fun LoyaltyCheckLine(text: String, modifier: Modifier = Modifier) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = modifier.padding(vertical = 2.dp)) {
        Icon(Icons.Rounded.CheckCircle, null, Modifier.size(18.dp), tint = Somba.green)
        Spacer(Modifier.width(6.dp))
        Text(text, color = Somba.green, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
    }
}

// Vue client après commande : confirme que la carte a été ajoutée.
@Composable
fun OrderLoyaltyLines(loyalty: OrderLoyalty?) {
    // Nothing is shown for orders placed without a loyalty card.
    loyalty ?: return
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Somba.greenSoft)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        LoyaltyCheckLine("Carte fidélité ajoutée ✓")
        // Once `creditedAt` is set, the confirmation line replaces the text about the store
        // crediting points later.
        if (loyalty.creditedAt != null) {
            LoyaltyCheckLine("Points fidélité crédités ✓")
        } else {
            Text("Le magasin créditera vos points lors de la préparation.", color = Somba.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// Vue magasin : carte du client et case « points crédités ».
@Composable
fun StoreLoyaltyPanel(order: Order, busy: Boolean, onCredited: (Boolean) -> Unit) {
    val loyalty = order.loyalty ?: return
    var fullscreen by remember { mutableStateOf(false) }
    // Credit state is read only from the order. Toggling calls `onCredited` but changes nothing
    // here until the caller supplies an updated order.
    val credited = loyalty.creditedAt != null
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Somba.yellowSoft)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Only mode "barcode" gets the scan heading; every other mode is told to type the number.
        Text(
            if (loyalty.mode == "barcode") "Carte fidélité du client · scannez le code" else "Carte fidélité du client · tapez le numéro",
            fontWeight = FontWeight.Bold,
            color = Somba.onYellow,
            style = MaterialTheme.typography.labelLarge,
        )
        // The store view always uses the large code size, even before it is expanded to
        // fullscreen.
        LoyaltyCodeView(loyalty.code, loyalty.format, loyalty.mode, large = true, onExpand = { fullscreen = true })
        CashierButton(onClick = { fullscreen = true })
        // Compared against the literal status string "Annulée".
        val cancelled = order.status == "Annulée"
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(if (credited) Somba.green else Color.White)
                .clickable(enabled = !busy && !cancelled) { onCredited(!credited) }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = credited,
                onCheckedChange = if (cancelled || busy) null else onCredited,
                colors = CheckboxDefaults.colors(
                    checkedColor = Somba.yellow,
                    uncheckedColor = Somba.green,
                    checkmarkColor = Somba.onYellow,
                ),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                if (credited) "Points crédités ✓" else "Points crédités",
                fontWeight = FontWeight.Bold,
                color = if (credited) Color.White else Somba.green,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The warning shows only for cancelled orders that are not yet credited. A cancelled order
        // that was already credited keeps its checked row without the warning.
        if (cancelled && !credited) {
            Text("Commande annulée : pas de points à créditer.", color = Somba.red, style = MaterialTheme.typography.bodySmall)
        }
    }
    // Same dialog handling as the driver card; closing only clears this panel's local flag.
    if (fullscreen) {
        LoyaltyFullscreen("Carte fidélité · ${order.customerName}", loyalty.code, loyalty.format, loyalty.mode) { fullscreen = false }
    }
}
