/*
 * Checks the Reference screen of MainActivity: its FAQ heading follows the view model's language,
 * and tapping the help label opens a URL on the API host. openReference waits for start-up to
 * settle, then sets firstRun and screen directly on the UI thread instead of going through the
 * paywall and drawer.
 */
package com.calnetia

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StubServers

/** Reference screen: the FAQ of the current language, with the product name filled in, and its help link. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ReferenceScreenTest {
    @get:Rule(order = 0)
    val keyStore = TestKeyStore()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[GlobalStateViewModel::class.java]

    private fun openReference() {
        // Start-up is treated as finished once autoConnect and loggedIn are both false.
        rule.waitUntil(20_000) { !vm.autoConnect && !vm.loggedIn }
        // firstRun is cleared as well, so the first-run paywall is not shown in front of the
        // Reference screen.
        rule.runOnUiThread { vm.firstRun = false; vm.screen = Screen.Reference }
        rule.waitForIdle()
    }

    @Test
    fun faqFollowsTheLanguage() {
        openReference()
        rule.onNodeWithText("What is Tunnelix?").assertExists()
        // changeLanguage runs on the UI thread, and the following waitForIdle lets recomposition
        // show the German text before the checks.
        rule.runOnUiThread { vm.changeLanguage("de") }
        rule.waitForIdle()
        rule.onNodeWithText("Was ist Tunnelix?").assertExists()
        rule.onNodeWithText("What is Tunnelix?").assertDoesNotExist()
    }

    @Test
    fun helpLinkOpensTheApiHostsHelpPage() {
        openReference()
        // A tap on the label's first character (the annotation covers the label only).
        rule.onNodeWithText("Setup instructions").performTouchInput { click(Offset(1f, 1f)) }
        val host = System.getProperty("calnetia.api.host")
        // nextStartedActivity is null if the tap missed the link, and that makes the comparison
        // fail instead of throwing.
        assertEquals("https://$host/urls/?action=help", shadowOf(rule.activity).nextStartedActivity?.dataString)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StubServers.start()
    }
}
