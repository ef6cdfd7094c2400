/*
 * Shows one customer claim with its photos, items and history, and lets an admin act on it.
 * AdminClaimDetailScreen looks the claim up in the view model and shows a banner when it is gone.
 * ClaimDetailBody keeps a draft (solution, amount, refund method, reference, reply, note, picked
 * quantities) in state keyed to the claim id. It checks that draft on every recomposition and
 * passes it to claimDetailApproveAction. Take-over, reject and reopen also run in a coroutine
 * scope. Those four buttons read vm.busyReviews and stay disabled while this claim is busy.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminReview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.imageUrl
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.prettyPhone
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ErrorText
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.TagPills
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.openSms
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

import coil3.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * Une réclamation : photos, problèmes signalés, articles demandés et historique ; la prendre en
 * charge, la traiter (solution, montant, articles, moyen et référence du remboursement, réponse,
 * note), la refuser, la remettre à traiter, et envoyer le récapitulatif par SMS.
 */
@Composable
fun AdminClaimDetailScreen(vm: AdminViewModel, id: Long, onBack: () -> Unit) {
    val claim = vm.claimById(id)
    // When the claim is null, the return leaves only the content lambda, so the top bar with its
    // fallback title still renders.
    AdminSubscreen(onClose = onBack, title = { Text(claim?.let { "Réclamation ${it.number}" } ?: "Réclamation") }, navIcon = backArrowIcon) {
        if (claim == null) {
            item { MissingBanner("Cette réclamation n'est plus dans la liste.") }
            return@AdminSubscreen
        }
        item(key = "detail") { ClaimDetailBody(vm, claim) }
    }
}

/**
 * Draft fields are remembered with claim.id as key, so showing another claim resets them to that
 * claim's saved values. error and showErrors have no key and carry over.
 */
@Composable
private fun ClaimDetailBody(vm: AdminViewModel, claim: AdminReview) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val showErrors = remember { mutableStateOf(false) }
    // A blank saved solution defaults to SOLUTION_REFUND, so an untreated claim opens on the
    // refund form.
    val solution = remember(claim.id) { mutableStateOf(claim.claimSolution.ifBlank { SombaConfig.SOLUTION_REFUND }) }
    // A saved refund of 0 or less shows as an empty field rather than "0".
    val amount = remember(claim.id) { mutableStateOf(claim.claimRefund.takeIf { it > 0 }?.toString().orEmpty()) }
    val refundMethod = remember(claim.id) { mutableStateOf(claim.claimMethod) }
    val reference = remember(claim.id) { mutableStateOf(claim.claimReference) }
    val reply = remember(claim.id) { mutableStateOf(claim.claimReply) }
    val note = remember(claim.id) { mutableStateOf(claim.claimNote) }
    // picked maps productId to quantity and starts from the items the customer reported. Being a
    // snapshot state map, each +/- tap recomposes the rows.
    val picked = remember(claim.id) { mutableStateMapOf<String, Int>().apply { claim.claimRequestedItems.forEach { put(it.productId, it.qty) } } }
    // Read from the view model on each recomposition, not remembered, so the buttons re-enable as
    // soon as the claim leaves busyReviews.
    val busy = claim.id in vm.busyReviews
    val needsAmount = solution.value == SombaConfig.SOLUTION_REFUND || solution.value == SombaConfig.SOLUTION_VOUCHER
    val isRefund = solution.value == SombaConfig.SOLUTION_REFUND
    // An empty or non-numeric amount counts as 0, which fails the amount check below.
    val value = amount.value.toIntOrNull() ?: 0
    // Example: a voucher with amount "" has needsAmount true and value 0, so valid is false. A
    // refund of 5000 with no method is also invalid, because a refund needs a method.
    val valid = (!needsAmount || value > 0) && (!isRefund || refundMethod.value.isNotBlank())

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(claim.customerFullName.ifBlank { claim.customerName }, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            ClaimStatusPill(claim.isClaimOpen)
        }
        Text(
            "${prettyPhone(claim.phone)} · ${claim.storeName} · ${fc(claim.total)} · ${claim.paymentMethod}",
            color = Somba.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(claimOutcome(claim), color = Somba.greenDark, style = MaterialTheme.typography.labelLarge)
        if (claim.issueTags.isNotEmpty()) TagPills(claim.issueTags)
        if (claim.claimComment.isNotBlank()) Text("« ${claim.claimComment} »", style = MaterialTheme.typography.bodyMedium)
        if (claim.customerPhotos.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(claim.customerPhotos) { url ->
                    AsyncImage(url.imageUrl(), "Photo du client", Modifier.size(80.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
                }
            }
        }
        if (claim.claimRequestedItems.isNotEmpty()) {
            EditorSectionLabel("Articles signalés")
            claim.claimRequestedItems.forEach { r ->
                val item = claim.orderItems.firstOrNull { it.productId == r.productId }
                // When no order item has the reported productId, the raw productId is shown
                // instead of the emoji and name.
                Text("${r.qty} × ${item?.let { "${it.emoji} ${it.name}" } ?: r.productId}", style = MaterialTheme.typography.bodySmall)
            }
        }
        if (claim.claimHistory.isNotEmpty()) {
            EditorSectionLabel("Historique")
            claim.claimHistory.forEach { e ->
                Text(
                    listOf(e.action, SombaConfig.solutionLabel(e.solution), if (e.amount > 0) fc(e.amount) else "", e.method, e.note, shortDate(e.createdAt))
                        .filter { it.isNotBlank() }.joinToString(" · "),
                    color = Somba.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        ErrorText(error.value)

        if (claim.isClaimOpen) {
            // Take-over is offered only until claimProcessingAt is set; a failed call shows its
            // message through error.
            if (claim.claimProcessingAt == null) {
                OutlinedButton(
                    onClick = { scope.launch { vm.setClaimStatus(claim, false, processing = true).onFailure { error.value = it.message } } },
                    enabled = !busy,
                    content = takeOverButtonLabel,
                )
            }
            EditorSectionLabel("Solution")
            // Switching solution keeps the typed amount and picked items; they are only hidden
            // while the chosen solution needs no amount.
            ChipRow(SombaConfig.SOLUTIONS, solution.value, { SombaConfig.solutionLabel(it) }, { solution.value = it })
            EditorCard {
                if (needsAmount) {
                    OutlinedTextField(
                        value = amount.value,
                        onValueChange = { amount.value = it.filter { c -> c.isDigit() }.take(8) },
                        label = { Text("Montant") },
                        suffix = fcLabel,
                        isError = showErrors.value && value <= 0,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    claim.orderItems.forEach { item ->
                        val qty = picked[item.productId] ?: 0
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${item.emoji} ${item.name}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                            // Going down from 1 removes the key instead of storing 0, so picked
                            // only ever holds positive quantities.
                            IconButton(onClick = { if (qty > 1) picked[item.productId] = qty - 1 else picked.remove(item.productId) }, enabled = qty > 0, content = minusIcon)
                            Text("$qty")
                            // The + button stays enabled at the limit, but taps past item.quantity
                            // change nothing. Example: with 2 ordered, taps go 0 → 1 → 2 and then
                            // stop.
                            TextButton(onClick = { if (qty < item.quantity) picked[item.productId] = qty + 1 }) { Text("+", color = Somba.green, fontWeight = FontWeight.Bold) }
                        }
                    }
                }
                if (isRefund) {
                    ChipRow(SombaConfig.REFUND_METHODS, refundMethod.value, { it }, { refundMethod.value = it })
                    if (showErrors.value && refundMethod.value.isBlank()) Text("Choisissez le moyen du remboursement", color = Somba.red)
                    OutlinedTextField(
                        value = reference.value,
                        onValueChange = { reference.value = it.take(60) },
                        label = transactionReferenceLabel,
                        placeholder = transactionReferenceExample,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                OutlinedTextField(
                    value = reply.value,
                    onValueChange = { reply.value = it.take(500) },
                    label = { Text("Réponse au client") },
                    supportingText = clientReadsInOrderNote,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = note.value,
                    onValueChange = { note.value = it.take(500) },
                    label = internalNoteLabel,
                    placeholder = mpesaRefundNote,
                    supportingText = teamOnlyNote,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Button(
                onClick = {
                    if (!valid) {
                        showErrors.value = true
                    } else {
                        scope.launch {
                            // The draft is passed as MutableState objects, so the helper reads the
                            // current values and can write error and showErrors back.
                            claimDetailApproveAction(
                                vm, claim, needsAmount, value, isRefund, picked, note, solution, refundMethod, reference,
                                reply, haptics, error, showErrors,
                            )
                        }
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Somba.green),
            ) { Text("Marquer comme traitée", fontWeight = FontWeight.Bold) }
            // Rejecting ignores the draft; only the claim and the error state are passed.
            TextButton(onClick = { scope.launch { claimDetailRejectAction(vm, claim, error) } }, enabled = !busy) {
                Text("Refuser la réclamation", color = Somba.red, fontWeight = FontWeight.Bold)
            }
        } else {
            OutlinedButton(
                onClick = { scope.launch { claimDetailReopenAction(vm, claim, error) } },
                enabled = !busy,
                content = resumeButtonContent,
            )
        }
        // The SMS button has no enabled flag. It uses claim.claimReply, the saved reply, so text
        // typed into the reply field is not included until saved.
        OutlinedButton(
            onClick = {
                openSms(
                    context,
                    claim.phone,
                    "Réclamation ${claim.number} : ${claimOutcome(claim)}" + if (claim.claimReply.isBlank()) "" else ". ${claim.claimReply}",
                )
            },
            modifier = Modifier.fillMaxWidth(),
            content = sendSmsButtonContent,
        )
    }
}
