package app.ixverix.mmiz5qvufvyvoj1ikgcrp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasScrollAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.stubs.StandInServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.system.exitProcess

/**
 * The app's start as a program: boots Robolectric, launches MainActivity and obeys commands read from stdin,
 * or from -Dapp.cmds="a;b;c": tree | click TEXT | type LABEL=TEXT | scroll TEXT | back | wait MS | shot FILE | quit.
 * TEXT matches a node's text or content description. Usage: ./run-app.sh
 * The stand-in backend (stubs/) is started in-process first when nothing listens at BuildConfig.API_BASE_URL.
 */
object RunApp {
    @JvmStatic fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        System.getenv("APP_CMDS")?.let { System.setProperty("app.cmds", it) }
        // The stand-in backend (stubs/) starts here unless something already answers at the app's backend address.
        if (!StandInServer.listening()) StandInServer.startAt().also { println("stand-in server started at ${BuildConfig.API_BASE_URL}") }
        val result = JUnitCore.runClasses(AppSession::class.java)
        result.failures.forEach { println("FAILED: ${it.trace}") }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppSession {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun textOrLabel(s: String): SemanticsMatcher = hasText(s) or hasContentDescription(s)

    @Test fun session() {
        compose.waitForIdle()
        println("app started: commands: tree | click TEXT | type LABEL=TEXT | scroll TEXT | back | wait MS | shot FILE | quit")
        val scripted = System.getProperty("app.cmds").orEmpty().split(';').filter { it.isNotBlank() }.iterator()
        val fromStdin = System.getProperty("app.cmds").isNullOrBlank()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> "); System.out.flush()
            val line = (if (fromStdin) input.readLine() else if (scripted.hasNext()) scripted.next().also { println(it) } else null) ?: break
            val (cmd, arg) = (line.trim().split(" ", limit = 2) + "").let { it[0] to it[1] }
            try {
                when (cmd) {
                    "tree" -> println(compose.onRoot(useUnmergedTree = true).printToString())
                    "click" -> { compose.onAllNodes(textOrLabel(arg))[0].performClick(); compose.waitForIdle(); println("clicked '$arg'") }
                    "type" -> {
                        val (label, text) = arg.split("=", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                        compose.onAllNodes(hasSetTextAction() and textOrLabel(label))[0].performTextReplacement(text)
                        compose.waitForIdle(); println("typed into '$label'")
                    }
                    "scroll" -> { compose.onAllNodes(hasScrollAction())[0].performScrollToNode(textOrLabel(arg)); compose.waitForIdle(); println("scrolled to '$arg'") }
                    "back" -> { compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle(); println("back") }
                    "wait" -> { compose.mainClock.advanceTimeBy(arg.toLong()); Thread.sleep(arg.toLong()); compose.waitForIdle(); println("waited") }
                    "shot" -> {
                        val root = compose.activity.window.decorView
                        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                        compose.runOnUiThread { root.draw(Canvas(bmp)) }
                        val f = File(arg.ifBlank { "target/screenshots/run-app.png" }).absoluteFile
                        f.parentFile.mkdirs(); f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("saved $f")
                    }
                    "quit", "exit" -> break
                    "" -> {}
                    else -> println("unknown command: $cmd")
                }
            } catch (e: Throwable) { println("error: $e") }
        }
    }
}
