/*
 * Robolectric test that launches MainActivity signed out on a 360×640 dp xhdpi screen and checks
 * that the Sign in text shows. It then draws the window's decor view into an ARGB bitmap and saves
 * it as a PNG. Native graphics mode is set so that drawing produces real pixels.
 */
package com.talrevia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app's start: signed out, MainActivity shows the Login screen; a picture of it goes to a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnLoginScreen() {
        rule.onNodeWithText("Sign in").assertIsDisplayed()
        rule.waitForIdle()
        var bitmap: Bitmap? = null
        // The view is drawn on the UI thread, and the bitmap is passed out through the captured
        // var.
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        }
        val out = File(System.getProperty("screenshot") ?: "target/screenshots/app.png")
        // The parent folders are created first, since the default target/screenshots path may not
        // exist yet.
        out.absoluteFile.parentFile.mkdirs()
        out.outputStream().use { bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A file of more than 1000 bytes shows that a picture was written, not an empty or
        // near-empty file.
        assertTrue(out.length() > 1000)
    }
}
