/*
 * Starts MainActivity with the API host and both SDK fallback hosts set to DEAD, so the start-up
 * requests fail and the app shows its error dialog. The test checks that "Try again" replaces the
 * dialog with a new instance. It then checks that "Contact support" opens the support URL on that
 * host and clears the dialog. The properties are overwritten before the class's tests and put back
 * afterwards.
 */
package com.calnetia

import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServers

/** The start-up chain with the API unreachable: its dialog's two buttons retry and open support. */
@RunWith(RobolectricTestRunner::class)
class ShellOfflineTest {
    @get:Rule(order = 0)
    val keyStore = TestKeyStore()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** The SDK posts its results to the main looper; waiting idles it. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val vm get() = ViewModelProvider(rule.activity)[GlobalStateViewModel::class.java]

    /**
     * The main looper is idled on each poll so that the SDK's posted failures reach the UI.
     */
    private fun waitForDialog() = rule.waitUntil(20_000) { idle();
        rule.onAllNodesWithText("Contact support").fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun unreachableApiOffersRetryAndSupport() {
        waitForDialog()
        val first = vm.dialog
        rule.onNodeWithText("Try again").performClick()
        // An identity check, not equality, shows that the retry raised a new dialog.
        rule.waitUntil(20_000) { idle(); vm.dialog != null && vm.dialog !== first }
        assertNotSame(first, vm.dialog)
        waitForDialog()
        rule.onNodeWithText("Contact support").performClick()
        assertEquals("https://$DEAD/urls/?action=support", shadowOf(rule.activity).nextStartedActivity?.dataString)
        assertEquals(null, vm.dialog)
    }

    companion object {
        private const val DEAD = "127.0.0.1:1"
        private val keys = listOf("calnetia.api.host", "vpnsdk.fallback.s3", "vpnsdk.fallback.gcs")
        private val saved = mutableMapOf<String, String?>()

        @BeforeClass
        @JvmStatic
        fun unreachableHosts() {
            StubServers.start()
            // setProperty returns the previous value, which is kept in saved.
            keys.forEach { saved[it] = System.setProperty(it, DEAD) }
        }

        @AfterClass
        @JvmStatic
        fun restoreHosts() = keys.forEach { k -> saved[k]?.let { System.setProperty(k, it) } }
    }
}
