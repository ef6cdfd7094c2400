package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.dial
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import kotlinx.coroutines.launch

@Composable
private fun BlockedBlock(supportPhone: String) {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFFDECEA))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.error)
            Spacer(Modifier.width(8.dp))
            Text("Livraison bloquée", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleSmall)
        }
        // The count of 3 in this text must stay in step with the limit of 3 in DeliveryCodeEntry.
        Text(
            "3 codes incorrects. Ne remettez pas la commande : contactez le service client, qui vérifiera avec le client et débloquera le code.",
            color = Somba.ink,
            style = MaterialTheme.typography.bodyMedium
        )
        FilledTonalButton(
            onClick = { dial(context, supportPhone) },
            colors = ButtonDefaults.filledTonalButtonColors(containerColor = Somba.green, contentColor = Color.White)
        ) {
            Icon(Icons.Rounded.Call, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Appeler le service client")
        }
    }
}

@Composable
private fun DeliveryCodeEntry(order: Order, onDeliver: suspend (String) -> Result<Order>) {
    // Code and error are keyed on order.id so switching to another order starts with an empty
    // entry. The working flag is not keyed and carries over.
    var code by remember(order.id) { mutableStateOf("") }
    var error by remember(order.id) { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val keyboard = LocalSoftwareKeyboardController.current
    // The requester is attached only to the first box.
    val focus = remember { FocusRequester() }
    val submit: () -> Unit = submit@{
        // Done on the keyboard can fire with a partial code, and a second tap can arrive while a
        // call is pending. Both are ignored here so only one full four-digit code is sent at a
        // time.
        if (code.length < 4 || working) return@submit
        keyboard?.hide(); working = true; error = null
        scope.launch {
            val result = onDeliver(code)
            result
                .onSuccess { haptics.performHapticFeedback(HapticFeedbackType.Confirm) }
                .onFailure {
                    haptics.performHapticFeedback(HapticFeedbackType.Reject)
                    // After a rejected code the boxes are emptied so the next attempt starts from
                    // the first box. "Erreur" is shown when the failure has no message.
                    code = ""; error = it.message ?: "Erreur"
                }
            // This runs after success or failure, so the button is unlocked in both cases.
            working = false
        }
    }
    // This is floored at zero, so 5 recorded attempts give 0, not -2. At 0 the boxes and the
    // button are disabled.
    val attemptsLeft = (3 - order.codeAttempts).coerceAtLeast(0)
    Card(shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(modifier = Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("Code de livraison", style = MaterialTheme.typography.titleMedium, color = Somba.ink)
            Text(
                "Le client vous communique son code à 4 chiffres. Saisissez-le pour confirmer la remise.",
                style = MaterialTheme.typography.bodyMedium, color = Somba.muted
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                repeat(4) { index ->
                    OutlinedTextField(
                        value = code.getOrNull(index)?.toString().orEmpty(),
                        onValueChange = { value ->
                            val digit = value.filter(Char::isDigit).takeLast(1)
                            val next = (code.take(index) + digit).take(4)
                            if (digit.isNotEmpty() || value.isEmpty()) { code = next; error = null }
                        },
                        modifier = Modifier.weight(1f).then(if (index == 0) Modifier.focusRequester(focus) else Modifier),
                        singleLine = true,
                        enabled = attemptsLeft > 0,
                        textStyle = MaterialTheme.typography.titleLarge.copy(
                            textAlign = TextAlign.Center,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.NumberPassword,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(onDone = { submit() })
                    )
                }
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // The warning shows only with one or two tries left. The plural "s" is added only when
            // more than one remains.
            if (attemptsLeft in 1..2) Text(
                "Plus que $attemptsLeft essai${if (attemptsLeft > 1) "s" else ""} avant blocage.",
                color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall
            )
            // The button needs exactly four digits and at least one attempt left.
            SButton(working, "Valider la livraison", Icons.Rounded.CheckCircle, work = true, enabled = code.length == 4 && attemptsLeft > 0) { submit() }
        }
    }
}
