package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc

/** Numéro de téléphone → uniquement des chiffres (ex. « +243 812 345 678 » → « 243812345678 »), pour un lien WhatsApp. */

fun whatsappNumber(phone: String): String? {
    val raw = phone.filter(Char::isDigit)

    // A number starting with "+" and not with 243 is kept as a foreign number if it has 8 to 15
    // digits, e.g. "+33 6 12 34 56 78" gives "33612345678".
    if (phone.trim().startsWith("+") && !raw.startsWith("243"))
        return raw.takeIf { it.length in 8..15 }

    return when {
        // Local forms get the 243 prefix: "0812345678" drops its 0 and "812345678" is prefixed,
        // both giving "243812345678". Any other length gives null.
        raw.startsWith("243") && raw.length == 12 -> raw
        raw.startsWith("0") && raw.length == 10 -> "243${raw.drop(1)}"
        raw.length == 9 -> "243$raw"
        else -> null
    }
}

fun dial(context: Context, phone: String) = runCatching {
    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
}.isSuccess

fun telUri(phone: String): Uri {
    val raw = phone.filter(Char::isDigit)

    val international = when {
        // Any "+" form keeps all its digits as an international number. 9 digits with no prefix get
        // "+243". Unknown forms are dialled as raw digits.
        phone.trim().startsWith("+") -> "+$raw"
        raw.startsWith("243") && raw.length == 12 -> "+$raw"
        raw.startsWith("0") && raw.length == 10 -> "+243${raw.drop(1)}"
        raw.length == 9 -> "+243$raw"
        else -> raw
    }

    return Uri.parse("tel:$international")
}

/** Appelle directement si la permission est accordée, puis retombe sur le composeur si l'appel direct n'est pas possible. */
@SuppressLint("MissingPermission")
fun callNow(context: Context, phone: String): Boolean {
    val hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
        PackageManager.PERMISSION_GRANTED

    // ACTION_CALL needs CALL_PHONE. If it is missing or the start throws, the dialer below opens
    // instead, so the user can still call.
    if (hasPermission && runCatching {
            context.startActivity(Intent(Intent.ACTION_CALL, telUri(phone)))
        }.isSuccess) return true

    return runCatching {
        context.startActivity(Intent(Intent.ACTION_DIAL, telUri(phone)))
    }.isSuccess
}

/** Message pré-rempli du livreur au client, pour WhatsApp. */
fun driverWhatsAppText(order: Order): String {
    // Only the driver's first word is used. A blank name gives the wording with no name.
    val driverName = order.driver?.name?.substringBefore(' ')?.takeIf {
        !it.isBlank()
    }
    val identity = driverName?.let { "je suis $it, votre livreur Somba Sikoyo" }
        ?: "je suis votre livreur Somba Sikoyo"
    val intro = "Bonjour ${order.customerName.substringBefore(' ')}, $identity pour la commande ${order.displayNumber}."
    // This must match the status string exactly. Any other status gets the wording for picking up
    // the shopping.
    val status = if (order.status == "Motard en route")
        " Je suis en route."
    else " Je récupère vos courses chez ${order.storeName} et j'arrive."
    return intro + status
}

/** Ouvre une conversation WhatsApp (lien wa.me) avec le texte pré-rempli ; false si le numéro n'est pas reconnu ou si rien ne peut l'ouvrir. */
fun openWhatsApp(context: Context, phone: String, text: String): Boolean {
    val digits = whatsappNumber(phone) ?: return false
    // Uri.encode escapes spaces, newlines and "&" so the whole message stays one text parameter.
    val uri = Uri.parse("https://wa.me/$digits?text=${Uri.encode(text)}")
    return runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }.isSuccess
}

fun isCongoPhone(phone: String): Boolean {
    val raw = phone.filter(Char::isDigit)
    // "00243" counts the two leading zeros, so 14 digits here match the 12 of "+243".
    return if (phone.trim().startsWith("+")) raw.startsWith("243") && raw.length == 12
    else if (raw.startsWith("00243")) raw.length == 14
    else if (raw.startsWith("243")) raw.length == 12
    else if (raw.startsWith("0")) raw.length == 10
    else raw.length == 9
}


/**
 * Préformate un message pour le destinataire d'une commande payée par un tiers : commande, magasin,
 * code de livraison, mode de paiement (cash à la livraison ou déjà payé par l'expéditeur) et lien de suivi.
 */
fun orderShareText(order: app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order): String {
    val first = order.customerName.substringBefore(' ')
    // A blank payer name is replaced so the greeting never reads with an empty sender.
    val sender = order.payerName.ifBlank { "un proche" }
    return buildString {
        append("Bonjour $first, $sender vous a envoyé des courses avec Somba Sikoyo.\n\n")
        append("Commande : ${order.displayNumber}\n")
        append("Magasin : ${order.storeName}\n")
        order.deliveryCode?.let {
            append("Code de livraison : $it (à donner au motard à la réception)\n")
        }
        if (order.isCash) {
            append("Paiement : cash à la livraison, ${fc(order.total)}\n")
        } else {
            val payer = order.payerName.ifBlank { "l'expéditeur" }
            val method = order.paymentMethod
            append("Paiement : pris en charge par $payer ($method), rien à payer au motard\n")
        }
        order.trackUrl?.let { append("\nSuivre la livraison : $it") }
    }
}

/**
 * Ouvre WhatsApp sur le numéro du destinataire s'il est reconnu,
 * sinon le partage système (SMS, autre messagerie) pour que la personne reçoive quand même le suivi.
 */
fun shareOrderWithRecipient(context: Context, order: app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order): Boolean {
    val text = orderShareText(order)
    // If the number is not recognised or WhatsApp cannot open, the system share chooser is used
    // instead.
    if (openWhatsApp(context, order.phone, text)) return true

    val send = android.content.Intent(android.content.Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(android.content.Intent.EXTRA_TEXT, text)
    return runCatching {
        context.startActivity(android.content.Intent.createChooser(send, "Envoyer le suivi"))
    }.isSuccess
}

/** Ouvre l'app SMS avec le numéro et le texte pré-remplis. */
fun openSms(context: Context, phone: String, text: String): Boolean = runCatching {
    context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone")).putExtra("sms_body", text))
}.isSuccess
