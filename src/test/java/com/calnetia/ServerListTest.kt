/*
 * Exercises the server list, which is reached by tapping the current server's title on Home.
 * closePaywall runs before each test: it waits for the paywall price, taps its first clickable
 * node to close it, then waits for Home's "Your connection" text. One test stays a free user.
 * There, tapping a premium entry keeps the selected server, puts the entry's title in
 * statusMessage and brings the paywall back. The other test logs in, adds an entry with no flag,
 * and checks that choosing a server is refused while connecting.
 */
package com.calnetia

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StubServers

/** The server list (opened from Home's server field) with the stand-in API's free and premium servers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ServerListTest {
    @get:Rule(order = 0)
    val keyStore = TestKeyStore()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[GlobalStateViewModel::class.java]

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Before
    fun closePaywall() {
        rule.waitUntil(30_000) { shows("$9.99") }
        rule.onAllNodes(hasClickAction()).onFirst().performClick()
        rule.waitUntil(30_000) { !vm.firstRun && shows("Your connection") }
    }

    private fun openList() {
        // currentServer must already be set by start-up, and the !! fails the test otherwise.
        rule.onNodeWithText(vm.currentServer!!.serverTitle).performClick()
        rule.waitUntil(30_000) { vm.screen == Screen.Server && !vm.loggedIn }
    }

    @Test
    fun freeUserChoosesFreeServerAndPremiumTapOpensPaywall() {
        openList()
        // Free servers are titled "Free", premium ones by name; both lists show with their flags.
        assertEquals(2, rule.onAllNodesWithText("Free").fetchSemanticsNodes().size)
        rule.onNodeWithText("Unlock at the lowest price").assertExists()
        listOf("Germany", "Japan", "United Kingdom").forEach { rule.onNodeWithText(it).assertExists() }

        // Index 1 selects the second "Free" node, whose id is expected to be nl1.vpn.example.
        rule.onAllNodesWithText("Free")[1].performClick()
        assertEquals("nl1.vpn.example", vm.serverId)

        // For a free user, tapping a premium server leaves serverId unchanged.
        rule.onNodeWithText("Japan").performClick()
        assertEquals("nl1.vpn.example", vm.serverId)
        assertEquals("Japan", vm.statusMessage)
        rule.waitUntil(30_000) { shows("$9.99") }
    }

    @Test
    fun loggedInUserChoosesOnlyWhileDisconnected() {
        vm.vpnController.login("premium@example.com", "Premium-Pass1", null, null)
        // Login has finished once an email is stored and loggedIn is false again.
        rule.waitUntil(30_000) { vm.email != "" && !vm.loggedIn }
        // A country with no flag constant is listed without a flag.
        rule.runOnUiThread { vm.recentServers += vm.recentServers.first { it.serverTitle == "Japan" }.copy(id = "xx1", serverTitle = "Nowhere", country = "xx") }
        openList()
        rule.onNodeWithText("Nowhere").assertExists()
        // A logged-in premium account gets no unlock banner.
        assertFalse(shows("Unlock at the lowest price"))
        rule.onNodeWithText("Japan").performClick()
        assertEquals("jp1.vpn.example", vm.serverId)

        // connect() is expected to move to Connecting synchronously, which the next assertion
        // relies on.
        vm.connect()
        assertEquals(ConnectionState.Connecting, vm.connectionState)
        rule.onNodeWithText("Germany").performClick()
        assertEquals("jp1.vpn.example", vm.serverId)
        // The refusal appears as a dialog, and serverId stays on Japan.
        assertTrue(vm.dialog!!.messageText.startsWith("Please disconnect"))
        // This ends the connection attempt that connect() started.
        vm.cancelConnection()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StubServers.start()
    }
}
