package app.ixverix.mmiz5qvufvyvoj1ikgcrp

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.core.view.children
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.stubs.StandInServer
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.PERMISSIONS
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing.answerPhotoPicker
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.system.exitProcess

/**
 * The app's start as a program: boots Robolectric, launches MainActivity and obeys commands read from stdin, or from
 * -Dapp.cmds="a;b;c": tree | click TEXT | type LABEL=TEXT (=TEXT: the last field) | switch TEXT | scroll TEXT | back | wait MS |
 * shot FILE | photo FILE | allow | deny | loc LAT,LNG | quit. TEXT matches a node's text or content description; TEXT#N takes the Nth
 * match. While a dialog or sheet is open, commands act in it alone, as a finger would. Usage: ./run-app.sh
 * The stand-in backend (stubs/) is started in-process first when nothing listens at BuildConfig.API_BASE_URL.
 * It does the device's part: it draws frames, runs the services the app starts, answers the photo picker (the device
 * has no camera), answers the permission requests as the user does and gives the position. Each screen the app opens
 * outside itself (dialer, WhatsApp, maps) is printed, and each permission request with the permissions it names.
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
    private val services = mutableMapOf<String, ServiceController<Service>>()
    private var starts = 0

    private fun textOrLabel(s: String, substring: Boolean = false): SemanticsMatcher =
        hasText(s, substring = substring) or hasContentDescription(s, substring = substring)

    /**
     * The node showing [s] (TEXT, or TEXT#N for the Nth) that also matches [m], in the windows a finger reaches: the whole
     * text before a part, the merged tree before the unmerged.
     */
    private fun find(s: String, m: SemanticsMatcher = SemanticsMatcher("any node") { true }): SemanticsNodeInteraction {
        val (text, nth) = Regex("(.*)#(\\d+)").matchEntire(s)?.destructured?.let { (t, n) -> t to n.toInt() } ?: (s to 1)
        val top = onTop()
        return listOf(false, true).flatMap { unmerged -> listOf(false, true).map { compose.onAllNodes(textOrLabel(text, it) and m and top, unmerged) } }
            .firstOrNull { it.fetchSemanticsNodes().size >= nth }?.get(nth - 1) ?: error("no ${if (nth > 1) "$nth " else ""}node on screen shows '$text'")
    }

    /** Every open window, the activity's first and dialogs and sheets above it. */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map { g.getRootView(it) } }

    /** The window that has the keys: the top one that can take focus (a dialog, a sheet, a menu), else the activity's. */
    private fun focused(): View = windows().last { (it.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 }

    private fun View.composeRoot(): ViewRootForTest? = this as? ViewRootForTest ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.composeRoot() }
    private fun byId(id: Int) = SemanticsMatcher("#$id") { it.id == id }
    private fun SemanticsNode.rootId(): Int = generateSequence(this) { it.parent }.last().id

    /** Nodes of the windows a finger reaches: the focused window, which keeps touches to itself, and those over it. */
    private fun onTop(): SemanticsMatcher {
        val roots = windows().let { it.drop(it.indexOf(focused())) }.mapNotNull { it.composeRoot()?.semanticsOwner?.unmergedRootSemanticsNode?.id }
        return SemanticsMatcher("in the window on top") { it.rootId() in roots }
    }

    /**
     * Prints each screen the app has opened outside itself since the last look, where a phone would switch to that app;
     * a permission request, where a phone shows its dialog, as the permissions it asks for.
     */
    private fun printOpened() = generateSequence { shadowOf(compose.activity).nextStartedActivity }.toList().asReversed()
        .filter { it.component?.packageName != compose.activity.packageName }.forEach {
            println(if (it.action == PERMISSIONS) "asks ${it.getStringArrayExtra(PERMISSION_NAMES)!!.joinToString(" ")}" else "opened ${it.action} ${it.dataString ?: ""}".trim())
        }

    /** Answers the newest permission request as the dialog's buttons do: [allow] grants every permission it names, else none. */
    private fun answerPermissions(allow: Boolean) {
        val shadow = shadowOf(compose.activity)
        val asked = generateSequence { shadow.nextStartedActivityForResult }.firstOrNull { it.intent.action == PERMISSIONS }?.intent ?: error("no permission request")
        val names = asked.getStringArrayExtra(PERMISSION_NAMES)!!
        if (allow) shadowOf(compose.activity.application).grantPermissions(*names)
        val results = IntArray(names.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadow.receiveResult(asked, Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results))
        compose.waitForIdle(); println("${if (allow) "allowed" else "denied"} ${names.joinToString(" ")}")
    }

    /**
     * Robolectric draws no frames, where a device draws one after each layout and Compose lays out there what is still
     * pending; Compose's idle check then forces a new layout instead. The window manager measures a dialog at the
     * preferred dialog width (320dp) before the screen's (360dp), so a text field in it writes a new text layout at each
     * forced layout, which asks for one more, and the app never gets idle. Drawing the windows at each check, as a device
     * would, ends it.
     */
    private val frames = object : IdlingResource {
        val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        override fun getName() = "frames"
        override fun isIdleNow() = true.also { windows().forEach { it.draw(canvas) } }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }

    /** Starts (or starts again) each service the app asked for, as the system would, and ends those that stopped. */
    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
        val app = shadowOf(compose.activity.application)
        while (true) {
            val intent = app.nextStartedService ?: break
            services.getOrPut(intent.component!!.className) {
                Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()
            }.startCommand(0, ++starts)
        }
        services.values.removeAll { shadowOf(it.get()).isStoppedBySelf.also { stopped -> if (stopped) it.destroy() } }
    }

    @Test fun session() {
        IdlingRegistry.getInstance().register(frames)
        shadowOf(compose.activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        compose.waitForIdle()
        println("app started: commands: tree | click TEXT | type LABEL=TEXT | switch TEXT | scroll TEXT | back | wait MS | shot FILE | photo FILE | allow | deny | loc LAT,LNG | quit")
        val scripted = System.getProperty("app.cmds").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.iterator()
        val fromStdin = System.getProperty("app.cmds").isNullOrBlank()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> "); System.out.flush()
            val line = (if (fromStdin) input.readLine() else if (scripted.hasNext()) scripted.next().also { println(it) } else null) ?: break
            val (cmd, arg) = (line.trim().split(" ", limit = 2) + "").let { it[0] to it[1] }
            try {
                when (cmd) {
                    "tree" -> println(compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE))
                    "click" -> {
                        val node = runCatching { find(arg, hasClickAction()) }.getOrNull()
                        if (node != null && SemanticsProperties.Disabled in node.fetchSemanticsNode().config) println("'$arg' is disabled: not clicked")
                        else {
                            node?.performSemanticsAction(SemanticsActions.OnClick) ?: find(arg).performClick()
                            compose.waitForIdle(); println("clicked '$arg'")
                        }
                    }
                    "type" -> {
                        val (label, text) = arg.split("=", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                        // No label: the last field, that of the window on top (a dialog's field without a label).
                        (if (label.isEmpty()) compose.onAllNodes(hasSetTextAction() and onTop()).onLast() else find(label, hasSetTextAction())).performTextReplacement(text)
                        compose.waitForIdle(); println("typed into '$label'")
                    }
                    "switch" -> {
                        // The switch or checkbox nearest in height to TEXT in its window: that of the row showing it.
                        val label = find(arg).fetchSemanticsNode()
                        val y = label.boundsInRoot.center.y
                        val toggle = compose.onAllNodes(isToggleable(), useUnmergedTree = true).fetchSemanticsNodes()
                            .filter { it.rootId() == label.rootId() }.minByOrNull { Math.abs(it.boundsInRoot.center.y - y) } ?: error("no switch by '$arg'")
                        if (SemanticsProperties.Disabled in toggle.config) println("the switch by '$arg' is disabled: not flipped")
                        else {
                            compose.onNode(byId(toggle.id), useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
                            compose.waitForIdle(); println("flipped the switch by '$arg'")
                        }
                    }
                    "scroll" -> {
                        // The innermost scrollable holding TEXT, else (a lazy list's row not composed yet) the first that reaches it.
                        val holders = compose.onAllNodes(hasScrollAction() and hasAnyDescendant(textOrLabel(arg, true)) and onTop()).fetchSemanticsNodes()
                        val lists = compose.onAllNodes(hasScrollAction() and onTop()).fetchSemanticsNodes()
                        (holders.takeLast(1) + lists.reversed()).map { it.id }.first { id ->
                            runCatching { compose.onNode(byId(id)).performScrollToNode(textOrLabel(arg, true)) }.isSuccess
                        }
                        compose.waitForIdle(); println("scrolled to '$arg'")
                    }
                    "back" -> {
                        // The back key goes to the focused window: an open dialog or sheet closes first.
                        compose.runOnUiThread {
                            val window = focused()
                            if (window == compose.activity.window.decorView) compose.activity.onBackPressedDispatcher.onBackPressed()
                            else listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { window.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
                        }
                        compose.waitForIdle(); println("back")
                    }
                    "wait" -> {
                        // Real time for the network and Dispatchers.IO, the same on the main looper (the app's delays) and Compose's clock.
                        var left = arg.toLong()
                        while (left > 0) {
                            val step = minOf(left, 100L).also { left -= it }
                            Thread.sleep(step)
                            compose.mainClock.advanceTimeBy(step)
                            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
                            runServices()
                        }
                        compose.waitForIdle(); println("waited")
                    }
                    "shot" -> {
                        val screen = compose.activity.resources.displayMetrics.let { Rect(0, 0, it.widthPixels, it.heightPixels) }
                        val bmp = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(bmp)
                        compose.runOnUiThread {
                            // Each window where the system puts it (by its gravity), over the dim of a dialog.
                            windows().forEach { window ->
                                val lp = window.layoutParams as WindowManager.LayoutParams
                                if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
                                val at = Rect().also { Gravity.apply(lp.gravity, window.width, window.height, screen, lp.x, lp.y, it) }
                                canvas.save(); canvas.translate(at.left.toFloat(), at.top.toFloat()); window.draw(canvas); canvas.restore()
                            }
                        }
                        val f = File(arg.ifBlank { "target/screenshots/run-app.png" }).absoluteFile
                        f.parentFile.mkdirs(); f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("saved $f")
                    }
                    "allow", "deny" -> answerPermissions(cmd == "allow")
                    "photo" -> { compose.answerPhotoPicker(File(arg).absoluteFile.also { check(it.isFile) { "no file $it" } }); println("picked $arg") }
                    "loc" -> {
                        val (lat, lng) = arg.split(",").map { it.trim().toDouble() }
                        val app = compose.activity.application
                        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
                        locations.setLocationEnabled(true)
                        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
                        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() })
                        compose.waitForIdle(); println("position $lat,$lng")
                    }
                    "quit", "exit" -> break
                    "" -> {}
                    else -> println("unknown command: $cmd")
                }
                runServices()
                printOpened()
            } catch (e: Throwable) { println("error: $e") }
        }
    }
}

/** The extras of a permission request and its answer (PackageManager's, hidden from apps). */
private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
