package xyz.lanmeno.searxist

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here: starts the stand-in server (stubs/) and points the app at it, then
 * launches the real MainActivity as Android would, prints the screen's text
 * (its semantics tree) and writes target/screen.png. Run it with `mvn -q test -Dtest=AppStart`;
 * Surefire's default run leaves it alone.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    /**
     * Order 0 starts the server and points the app at it before rule 1 launches MainActivity.
     */
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitUntilAtLeastOneExists(hasText("https://", substring = true), 10_000)
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        val screen = compose.onRoot().captureToImage().asAndroidBitmap()
        // PNG is lossless, so the quality of 100 has no effect. The path is relative to the
        // working directory.
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
