/*
 * This is a full-screen brand splash: the name and a tagline centred on the green background, with
 * a one-shot timer that tells the caller to end it.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import kotlinx.coroutines.delay

/** The brand splash shown over the app at a fresh start; it calls [onFinished] itself after a short while. */
@Composable
fun SplashArt(onFinished: () -> Unit) {
    // Because it is keyed on Unit, the effect starts once when the splash enters composition. If
    // the splash leaves before the delay ends, the coroutine is cancelled and onFinished is never
    // called.
    LaunchedEffect(Unit) {
        delay(1200)
        onFinished()
    }
    Column(
        Modifier.fillMaxSize().background(Somba.Green),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Somba", color = Somba.Yellow, style = MaterialTheme.typography.displayMedium, fontWeight = FontWeight.Black)
        Text("Livraison", color = Somba.GreenSoft, style = MaterialTheme.typography.titleMedium)
    }
}
