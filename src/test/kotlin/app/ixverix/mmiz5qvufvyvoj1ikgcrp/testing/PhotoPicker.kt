package app.ixverix.mmiz5qvufvyvoj1ikgcrp.testing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.MainActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf

/** What the app starts to ask for a permission; the tests look past it. */
const val PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"

/** Answers the photo picker that the app has just opened (past its permission requests) with [image], else a small JPEG. */
fun AndroidComposeTestRule<*, MainActivity>.answerPhotoPicker(image: File? = null) {
    val shadow = shadowOf(activity)
    // Robolectric gives the newest first: the picker, before a dialer or other app opened earlier.
    val sent = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action != PERMISSIONS }
    val file = image ?: File(activity.cacheDir, "photo.jpg").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", it) }
    shadow.receiveResult(sent.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    waitForIdle()
}
