/*
 * Runs the Speed test screen of MainActivity against StubServers' speed-test server. openSpeedtest
 * waits for start-up, sets the screen directly and taps "Run test". waitUntil idles the main
 * looper on each poll so that posted progress and results reach the UI. One test lets the download
 * finish and looks for exactly one positive speed. The other stops the speed-test server first and
 * expects the failure text with a 0.00 reading.
 */
package com.calnetia

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StubServers
import java.io.OutputStream
import java.io.PrintStream

/** Speed test screen: a real download from the stand-in speed-test server, and the error path. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SpeedtestScreenTest {
    @get:Rule(order = 0)
    val keyStore = TestKeyStore()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[GlobalStateViewModel::class.java]

    /** Runs what the SDK and the download thread posted to the main looper while waiting. */
    private fun waitUntil(condition: () -> Boolean) =
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun waitFor(text: String) = waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openSpeedtest() {
        waitUntil { !vm.autoConnect && !vm.loggedIn }
        // firstRun is cleared so the paywall does not cover the Speed test screen.
        rule.runOnUiThread { vm.firstRun = false; vm.screen = Screen.Speedtest }
        rule.onNodeWithText("Run test").performClick()
    }

    @Test
    fun downloadShowsProgressAndMeasuredSpeed() {
        // ProgressDownloader prints the downloaded body; keep the 30 MB off the test log.
        val out = System.out
        // Output is swapped only for the download, and the finally block puts System.out back even
        // if the wait times out.
        System.setOut(PrintStream(OutputStream.nullOutputStream()))
        try {
            openSpeedtest()
            waitFor("Done")
        } finally {
            System.setOut(out)
        }
        rule.onNodeWithText("Run again").assertExists()
        // The measured Mbps, from the byte counts the progress listener reported over time.
        val speed = rule.onAllNodes(SemanticsMatcher("a positive speed") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("\\d+\\.\\d\\d")) && it.text.toDouble() > 0 }
        }).fetchSemanticsNodes()
        // Exactly one match means the measured speed is shown once.
        assertTrue(speed.size == 1)
    }

    @Test
    fun stoppedServerEndsInErrorState() {
        // The server is stopped before the activity starts the test, so the download request
        // fails.
        StubServers.stopSpeedtest()
        try {
            openSpeedtest()
            waitFor("Speed test failed")
            rule.onNodeWithText("Run again").assertExists()
            rule.onNodeWithText("0.00").assertExists()
        } finally {
            // StubServers.start brings the speed-test server back for later tests in the run.
            StubServers.start()
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StubServers.start()
    }
}
