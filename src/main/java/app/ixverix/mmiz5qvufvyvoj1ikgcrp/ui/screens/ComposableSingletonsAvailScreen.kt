/*
 * Holds the text, icons and small layouts that the medicine availability screen plugs into its
 * slots: field labels and placeholders, button contents, a privacy note, status notices and a list
 * heading. Each entry is a composable lambda created once when the object is first used, so every
 * call site gets the same instance instead of building a new lambda. The receiver type decides
 * where an entry fits: plain lambdas suit label, placeholder and title slots, RowScope lambdas
 * suit row-based content such as button bodies, and LazyItemScope lambdas go inside lazy list
 * items. Colours come from Somba throughout.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

/**
 * All fields are internal vars, so code in the module can swap an entry and every later
 * composition that reads it gets the new lambda.
 */
object ComposableSingletonsAvailScreen {

  internal var verifyAvailabilityText: @Composable () -> Unit = {
    Text(text = "V\u00e9rifier la disponibilit\u00e9")
  }

  internal var backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Retour")
  }

  internal var medicineNameLabel: @Composable () -> Unit = {
    Text(text = "Nom du m\u00e9dicament")
  }

  internal var medicineNamePlaceholder: @Composable () -> Unit = {
    Text(text = "Ex. : Amoxicilline")
  }

  /**
   * No tint or text colour is given here, so the icon and label take the content colour of
   * whatever container draws them.
   */
  internal var photoButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Rounded.PhotoCamera,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text("Photo")
  }

  /**
   * Unlike the photo entry, icon and text are both forced to Somba.greenDark, so they keep that
   * colour whatever the surrounding button would supply.
   */
  internal var galleryOutlinedButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Rounded.PhotoLibrary,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
      tint = Somba.greenDark
    )
    Spacer(Modifier.width(6.dp))
    Text("Galerie", color = Somba.greenDark)
  }

  internal var dosageLabel: @Composable () -> Unit = {
    Text(text = "Dosage (facultatif)")
  }

  internal var dosagePlaceholder: @Composable () -> Unit = {
    Text(text = "Ex. : 500 mg")
  }

  /**
   * The Row adds 12.dp of padding inside whatever container hosts it and centres the lock icon
   * against the text, which can wrap over several lines.
   */
  internal var privacyNoteContent: @Composable () -> Unit = {
    Row(
      modifier = Modifier.padding(12.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // contentDescription is null, so accessibility services skip the icon and read only the
      // sentence beside it.
      Icon(
        imageVector = Icons.Rounded.Lock,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = Somba.greenDark
      )
      Spacer(Modifier.width(8.dp))
      Text(
        "Les pharmacies voient seulement le m\u00e9dicament et la distance. Votre nom et votre num\u00e9ro restent cach\u00e9s tant que vous n'avez pas command\u00e9.",
        color = Somba.greenDark,
        style = MaterialTheme.typography.bodySmall,
      )
    }
  }

  /**
   * The privacyNoteContent field is read each time this lambda runs, not when the object is built.
   * Reassigning that field therefore changes this item too, and the order of the two declarations
   * does not matter.
   */
  internal var privacyNoteItem: @Composable LazyItemScope.() -> Unit = {
        Surface(
          shape = RoundedCornerShape(14.dp),
          color = Somba.greenSoft,
          content = privacyNoteContent
        )
      }

  internal var replaceButtonLabel: @Composable RowScope.() -> Unit = {
          Text("Remplacer", color = Somba.green)
        }

  internal var cancelButtonLabel: @Composable RowScope.() -> Unit = {
          Text("Annuler", color = Somba.muted)
        }

  internal var replaceCartTitle: @Composable () -> Unit = {
      Text("Remplacer le panier ?")
    }

  /**
   * Notice gets four positional arguments, in order: a symbol, a message, a background colour and
   * a content colour. The other two notice items below pair Somba.redSoft with Somba.red in the
   * same order.
   */
  internal var noPharmacyNoticeItem: @Composable LazyItemScope.() -> Unit = {
        Notice(
          "\u23f3",
          "Aucune pharmacie n'a encore r\u00e9pondu. Nous vous pr\u00e9venons d\u00e8s qu'une r\u00e9ponse arrive.",
          Somba.yellowSoft,
          Somba.onYellow
        )
      }

  internal var cancelledNoticeItem: @Composable LazyItemScope.() -> Unit = {
        Notice("\u2716\uFE0F", "Demande annul\u00e9e.", Somba.redSoft, Somba.red)
      }

  /**
   * The two-hour figure exists only in this sentence; nothing here checks or enforces an expiry
   * time.
   */
  internal var expiredNoticeItem: @Composable LazyItemScope.() -> Unit = {
        Notice(
          "\u231b",
          "Cette demande a expir\u00e9 (2 heures). Faites une nouvelle demande si besoin.",
          Somba.redSoft,
          Somba.red
        )
      }

  /**
   * The heading is written in capitals, with 1.sp letter spacing and a small start and top inset.
   */
  internal var pharmacySortLabelItem: @Composable LazyItemScope.() -> Unit = {
          Text(
            "PHARMACIES, DE LA PLUS PROCHE \u00c0 LA PLUS \u00c9LOIGN\u00c9E",
            modifier = Modifier.padding(start = 4.dp, top = 4.dp),
            color = Somba.muted,
            letterSpacing = 1.sp,
            style = MaterialTheme.typography.labelMedium,
          )
        }

  /**
   * Somba.red marks cancelling as destructive, while the plain cancel label uses Somba.muted.
   */
  internal var cancelRequestButtonLabel: @Composable RowScope.() -> Unit = {
            Text("Annuler la demande", color = Somba.red)
          }

  internal var refuseButtonLabel: @Composable RowScope.() -> Unit = {
                Text("Refuser", color = Somba.red)
              }

  /**
   * The icon here is 16.dp rather than the 18.dp used in the first photo and gallery buttons.
   */
  internal var prescriptionButtonContent: @Composable RowScope.() -> Unit = {
                Icon(
                  imageVector = Icons.Rounded.PhotoCamera, contentDescription = null,
                  modifier = Modifier.size(16.dp), tint = Somba.greenDark
                )
                Spacer(Modifier.width(6.dp))
                Text("Ordonnance", color = Somba.greenDark)
              }

  /**
   * The layout matches prescriptionButtonContent, and only the icon and the label change.
   */
  internal var galleryPrescriptionButtonContent: @Composable RowScope.() -> Unit = {
                Icon(
                  imageVector = Icons.Rounded.PhotoLibrary, contentDescription = null,
                  modifier = Modifier.size(16.dp), tint = Somba.greenDark
                )
                Spacer(Modifier.width(6.dp))
                Text("Galerie", color = Somba.greenDark)
              }
}
