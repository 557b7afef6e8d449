package com.calnetia

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StubServers
import java.io.File

/**
 * The start command (not a test): the stand-in servers, then the real MainApplication and
 * MainActivity under Robolectric. After the start-up chain it saves target/start-screen.png and
 * prints the screen's texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    init {
        StubServers.start()
    }

    @get:Rule(order = 0)
    val keyStore = TestKeyStore()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val vm = ViewModelProvider(rule.activity)[GlobalStateViewModel::class.java]
        // The SDK posts its results to the main looper, which is idled here while waiting.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); !vm.autoConnect && !vm.loggedIn }
        rule.waitForIdle()
        val png = File("target/start-screen.png").apply { parentFile.mkdirs() }
        png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
        println("Screen after start (${png.absolutePath}):")
        texts.forEach { println("  $it") }
    }
}
