package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Password
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.BagPhotoStep
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.OptionalDeliveryPhoto
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.YellowButton
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.rememberPhotoCapture
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

// Quick-action block that shows the right photo or code step for an order's current status.
@Composable
private fun DriverQuickAction(
    order: Order,
    sendingKinds: Set<String>,
    onPhoto: (String, ByteArray) -> Unit,
    onRetakeDelivery: (ByteArray) -> Unit,
    onPhotoError: (String) -> Unit,
    onEnterCode: () -> Unit,
    onOpen: () -> Unit,
) {
    // All three launchers are remembered before any branch, so they exist on every composition
    // whichever step is shown.
    val pickupCapture = rememberPhotoCapture({ onPhoto("pickup", it) }, onPhotoError)
    val deliveryCapture = rememberPhotoCapture({ onPhoto("delivery", it) }, onPhotoError)
    val retakeCapture = rememberPhotoCapture(onRetakeDelivery, onPhotoError)
    val prescription = order.prescription
    // False when there is no prescription; true only when an original is required and none has
    // been recorded yet.
    val needsOriginal = prescription?.needOriginal == true && prescription.originalCount == 0

    // Statuses other than these and "Motard en route" render nothing.
    if (order.status in setOf("Reçue", "En préparation", "Prête")) {
        // The warning shows only while no pickup photo exists; the photo step appears only when a
        // photo is required.
        HandOverNumberBlock(
            order.displayNumber,
            if (order.pickupPhotos.isEmpty()) "Obligatoire : vérifiez et fermez le sac, prenez-le en photo, puis donnez le numéro." else null,
            if (order.photoRequired) {
                {
                    BagPhotoStep(
                        "Prendre la photo du sac",
                        order.pickupPhotos,
                        "pickup" in sendingKinds,
                        pickupCapture
                    )
                }
            } else null,
        )
    } else if (order.status == "Motard en route") {
        when {
            // Checked first, so a blocked code or a missing original hides both the photo step and
            // the code button and sends the driver to the order.
            order.codeBlocked || needsOriginal -> {
                YellowButton(
                    text = if (order.codeBlocked) "Livraison bloquée · voir la commande" else "Photo de l'ordonnance · voir la commande",
                    onClick = onOpen,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // A required delivery photo must exist before the code button can appear.
            order.photoRequired && order.deliveryPhotos.isEmpty() -> {
                BagPhotoStep(
                    "Photo du sac remis au client",
                    order.deliveryPhotos,
                    "delivery" in sendingKinds,
                    deliveryCapture,
                    hint = "Obligatoire avant le code du client à 4 chiffres."
                )
            }

            else -> {
                // Reached with a required photo only once one exists, so the step always shows as
                // not sending.
                if (order.photoRequired) {
                    BagPhotoStep(
                        "Photo du sac remis au client",
                        order.deliveryPhotos,
                        false,
                        deliveryCapture
                    )
                } else {
                    // When no photo is required, retaking replaces the photo through
                    // onRetakeDelivery.
                    OptionalDeliveryPhoto(
                        photos = order.deliveryPhotos,
                        sending = "delivery" in sendingKinds,
                        onTake = deliveryCapture,
                        onRetake = retakeCapture
                    )
                }
                Button(
                    onClick = onEnterCode,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Somba.green,
                        contentColor = Color.White
                    )
                ) {
                    Icon(Icons.Filled.Password, null)
                    Spacer(Modifier.width(10.dp))
                    Text("Valider livraison", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
