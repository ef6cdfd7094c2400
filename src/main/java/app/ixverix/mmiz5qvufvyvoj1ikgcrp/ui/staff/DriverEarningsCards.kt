/*
 * Renders two Compose cards from one DriverEarnings value: an earnings summary with today and week
 * totals over an animated per-day bar chart, and a cash balance card saying whether the driver
 * owes cash or is owed some. Amounts are formatted through fc, and dates through shortDate or a
 * French weekday formatter. DayBars and BalanceLine are private helpers called only from the two
 * public cards. The only state is the per-bar animation state that Compose keeps inside DayBars.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.DriverEarnings
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin.shortDate
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// ─── Driver earnings + cash balance ───────────────────────────────────────

@Composable
fun DriverEarningsCard(e: DriverEarnings, modifier: Modifier = Modifier) {
    Card(
        modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Somba.greenDark),
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("MES GAINS", color = Somba.yellow, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.Top) {
                // Both columns take weight 1f, so today and this week each get half the row, with
                // the week figure right-aligned.
                Column(Modifier.weight(1f)) {
                    Text(fc(e.today.earnings), color = Color.White, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
                    Text("Aujourd'hui · ${e.today.deliveries} livraison(s)", color = Color.White.copy(alpha = 0.75f), style = MaterialTheme.typography.labelMedium)
                }
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                    Text(fc(e.week.earnings), color = Somba.yellow, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black)
                    Text("Cette semaine · ${e.week.deliveries}", color = Color.White.copy(alpha = 0.75f), style = MaterialTheme.typography.labelMedium)
                }
            }
            // The chart is skipped when there are no days, although DayBars would still fall back
            // to a max of 1 on an empty list.
            if (e.days.isNotEmpty()) DayBars(e)
            // The kept share is 100 minus platformPct, so a platformPct of 20 reads "Vous gardez
            // 80 %".
            Text(
                "Vous gardez ${100 - e.platformPct} % des frais de livraison et 100 % des pourboires. " +
                    "Semaine : livraisons ${fc(e.week.driverShare)} + pourboires ${fc(e.week.tips)}.",
                color = Color.White.copy(alpha = 0.75f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun DayBars(e: DriverEarnings) {
    // Clamping max to at least 1 keeps the division below away from zero; if every day earned 0,
    // max is 1 and every bar drops to the 0.04 floor. With earnings 0, 500 and 250, max is 500 and
    // the targets are 0.04, 1.0 and 0.5.
    val max = e.days.maxOfOrNull { it.earnings }?.coerceAtLeast(1) ?: 1
    // A new formatter is built on each recomposition; Locale.FRENCH yields French abbreviated
    // weekday names.
    val fmt = SimpleDateFormat("EEE", Locale.FRENCH)
    Row(
        Modifier.fillMaxWidth().height(96.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Only the last entry of days is drawn in yellow; the others are white, fainter when that
        // day earned nothing.
        e.days.forEachIndexed { i, d ->
            val last = i == e.days.lastIndex
            // The target fraction is clamped to 0.04..1 so a zero day still shows a sliver, and
            // each bar starts 40 ms after the one before, so index 6 waits 240 ms. The animation
            // state is tied to the call's position in this loop.
            val pct by animateFloatAsState(
                (d.earnings.toFloat() / max).coerceIn(0.04f, 1f),
                tween(500, delayMillis = i * 40),
                label = "bar",
            )
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Bottom, horizontalAlignment = Alignment.CenterHorizontally) {
                // This box takes the height left over after the label, and bottom alignment makes
                // the bar grow upward from the baseline.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.BottomCenter) {
                    Box(
                        Modifier.fillMaxWidth().fillMaxHeight(pct).clip(RoundedCornerShape(6.dp))
                            .background(if (last) Somba.yellow else Color.White.copy(alpha = if (d.earnings > 0) 0.45f else 0.15f)),
                    )
                }
                // d.day is read by Date as epoch milliseconds; the name is cut to three characters
                // and capitalised, so "lun." becomes "Lun".
                Text(
                    fmt.format(Date(d.day)).take(3).replaceFirstChar { it.uppercase() },
                    color = if (last) Somba.yellow else Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}

@Composable
fun DriverCashBalanceCard(e: DriverEarnings, modifier: Modifier = Modifier) {
    val b = e.balance
    // A positive toRemit means the driver owes cash and a negative one means the driver is owed;
    // zero sets neither flag and falls through to the neutral wording.
    val owe = b.toRemit > 0
    val owedToDriver = b.toRemit < 0
    Card(modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                when {
                    owe -> "Cash à reverser à Kalimo Livraison"
                    owedToDriver -> "Kalimo Livraison vous doit"
                    else -> "Cash à reverser"
                },
                color = Somba.ink,
                style = MaterialTheme.typography.titleMedium,
            )
            // Only the magnitude is shown, while the title and colour carry the direction: a
            // toRemit of −1500 displays 1500 on a green chip.
            Text(
                fc(abs(b.toRemit)),
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (owedToDriver) Somba.greenSoft else Somba.yellowSoft)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = if (owedToDriver) Somba.green else Somba.onYellow,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Black,
            )
            BalanceLine("Cash encaissé", fc(b.cashCollected))
            BalanceLine("Vos gains (déduits)", "− ${fc(b.earnings)}")
            HorizontalDivider(color = Somba.line)
            // The total line reuses the title wording when the driver is owed, and otherwise reads
            // "À reverser", including when the balance is zero.
            BalanceLine(if (owedToDriver) "Kalimo Livraison vous doit" else "À reverser", fc(abs(b.toRemit)), bold = true)
            Text(
                buildString {
                    append(
                        when {
                            owe -> "Remettez ce montant au responsable Kalimo Livraison. Il le marque comme récupéré dans son application."
                            owedToDriver -> "Vos gains dépassent le cash encaissé : Kalimo Livraison vous paiera la différence."
                            else -> "Rien à régler pour l'instant."
                        },
                    )
                    // The delivery count is always appended, while the "depuis" date and the last
                    // settlement are added only when they are non-null. The full text then reads
                    // like "… 3 livraison(s) depuis le <date>. Dernier règlement : …".
                    append(" ${b.deliveries} livraison(s)")
                    b.since?.let { append(" depuis le ${shortDate(it)}") }
                    append(".")
                    b.lastSettlement?.let { append(" Dernier règlement : ${fc(it.amount)} le ${shortDate(it.at)}.") }
                },
                color = Somba.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun BalanceLine(label: String, value: String, bold: Boolean = false) {
    // The label's weight fills the free width, which pushes the value to the right edge of the
    // row.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = if (bold) Somba.ink else Somba.muted, style = MaterialTheme.typography.bodyMedium)
        Text(value, color = Somba.ink, style = MaterialTheme.typography.bodyMedium, fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium)
    }
}
