/*
 * Single-activity host that draws behind transparent system bars and sets up the Compose UI.
 * Inside AppTheme it composes AppNavigation and then a splash overlay. The overlay is controlled
 * by one saveable flag that SplashArt clears through its callback.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.SplashArt
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.navigation.AppNavigation
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.AppTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SystemBarStyle.dark gives the status bar light icons and SystemBarStyle.light gives the
        // navigation bar dark icons. Both scrims are transparent, so content shows through.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        setContent {
            AppTheme {
                // The splash is shown only on a fresh start, not after recreation.
                var splashVisible by rememberSaveable { mutableStateOf(savedInstanceState == null) }

                AppNavigation()

                // EnterTransition.None shows the splash on the first frame with no fade-in. Once
                // the flag turns false, it fades out over 300 ms and uncovers the navigation
                // composed beneath it.
                AnimatedVisibility(
                    visible = splashVisible,
                    enter = EnterTransition.None,
                    exit = fadeOut(animationSpec = tween(300))
                ) {
                    // Because the flag is saved with rememberSaveable, a splash dismissed here
                    // stays hidden after rotation or other recreation.
                    SplashArt({ splashVisible = false })
                }
            }
        }
    }
}
