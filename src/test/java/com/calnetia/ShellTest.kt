package com.calnetia

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StubServers

/** Start-up chain, drawer navigation, Back and the global dialog, against the stand-in API. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShellTest {
    @get:Rule(order = 0)
    val keyStore = TestKeyStore()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** The SDK posts its results to the main looper; waiting idles it. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val vm get() = ViewModelProvider(rule.activity)[GlobalStateViewModel::class.java]

    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { idle(); rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun started() = rule.waitUntil(20_000) { idle(); !vm.autoConnect && !vm.loggedIn }

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** Closes the paywall, then opens the drawer with the top bar's menu button (the first clickable). */
    private fun openDrawerFromHome() {
        if (vm.firstRun) rule.onAllNodes(hasClickAction()).onFirst().performClick()
        rule.waitForIdle()
        rule.onAllNodes(hasClickAction()).onFirst().performClick()
        waitFor("Speed test")
    }

    @Test
    fun firstRunStartsWithPaywallAndClosingItLeavesHomeWithDrawer() {
        started()
        // Activation gave the recommendations, the server lists are loaded, the purchase sync found no plan.
        assertTrue(vm.serverList.isNotEmpty() && vm.recentServers.isNotEmpty() && vm.availableServers.isNotEmpty())
        assertTrue(vm.firstRun)
        waitFor("Restore purchases")
        openDrawerFromHome()
        assertEquals(Screen.Home, vm.screen)
        listOf("Home", "Settings", "Speed test", "Support", "Reference", "Log in").forEach {
            rule.onNodeWithText(it).assertExists()
        }
    }

    @Test
    fun drawerEntriesOpenTheirScreensAndBackReturnsHome() {
        started()
        for ((entry, title, page) in listOf(
            Triple("Settings", "Settings", Screen.Settings),
            Triple("Speed test", "Speed test", Screen.Speedtest),
            Triple("Reference", "Reference", Screen.Reference),
            Triple("Log in", "Authorization", Screen.Login),
        )) {
            openDrawerFromHome()
            rule.onNodeWithText(entry).performClick()
            rule.waitForIdle()
            assertEquals(page, vm.screen)
            // The closed drawer keeps its entries composed, so a title equal to its entry shows twice.
            assertTrue(rule.onAllNodesWithText(title).fetchSemanticsNodes().size > (if (title == entry) 1 else 0))
            back()
            rule.waitForIdle()
            assertEquals(Screen.Home, vm.screen)
        }
        // Back first closes an open drawer; the login screen's bar button leads back home.
        openDrawerFromHome()
        back()
        rule.waitForIdle()
        assertEquals(Screen.Home, vm.screen)
        rule.runOnUiThread { vm.screen = Screen.Login }
        rule.waitForIdle()
        rule.onAllNodes(hasClickAction()).onFirst().performClick()
        rule.waitForIdle()
        assertEquals(Screen.Home, vm.screen)
    }

    @Test
    fun supportEntryOpensSupportPage() {
        started()
        openDrawerFromHome()
        rule.onNodeWithText("Support").performClick()
        val host = System.getProperty("calnetia.api.host")
        assertEquals("https://$host/urls/?action=support", shadowOf(rule.activity).nextStartedActivity?.dataString)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StubServers.start()
    }
}
