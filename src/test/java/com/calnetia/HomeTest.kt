package com.calnetia

import android.app.AlertDialog
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.renlalin.openvpn.OpenVPNService
import com.renlalin.openvpn.VpnServiceHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import stubs.server.StubServers
import stubs.vpn.VpnServers
import java.time.Duration

/** Home's ring against the stand-in API and tunnels: connect/disconnect, the free captcha path, the fallback dialog. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class HomeTest {
    @get:Rule(order = 0)
    val keyStore = TestKeyStore() // keeps global.conf across the reopen in reopenWhileUp

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[GlobalStateViewModel::class.java]
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    // VpnServiceHost plays the system: it runs the tunnel service the SDK started.
    private fun waitForState(state: ConnectionState, host: Boolean = true) = rule.waitUntil(30_000) {
        if (host) VpnServiceHost.step()
        vm.connectionState == state
    }

    private fun ring() = rule.onAllNodes(hasClickAction() and SemanticsMatcher("200dp ring") {
        it.size.width == with(rule.density) { 200.dp.roundToPx() }
    }).onFirst()

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Before
    fun closePaywall() {
        rule.waitUntil(30_000) { shows("$9.99") }
        rule.onAllNodes(hasClickAction()).onFirst().performClick()
        rule.waitUntil(30_000) { !vm.firstRun && shows("Your connection") }
        ShadowVpnService.setPrepareResult(null) // the user has consented to the VPN
        VpnServiceHost.step()
    }

    /** Leaves no tunnel behind for the next test (the service's runner is static). */
    @After
    fun disconnect() {
        vm.cancelConnection()
        rule.waitUntil(30_000) {
            VpnServiceHost.step()
            OpenVPNService.vpnInstance == null
        }
    }

    private fun logIn() {
        vm.vpnController.login("premium@example.com", "Premium-Pass1", null, null)
        rule.waitUntil(30_000) { vm.email != "" && !vm.loggedIn }
    }

    // Test names stay short: the tunnel's management socket path (under the test's data dir) must
    // fit a Unix socket address.
    @Test
    fun connectsEachProtocol() {
        logIn()
        rule.onNodeWithText(vm.currentServer!!.serverTitle).performClick()
        rule.waitUntil(30_000) { vm.screen == Screen.Server }
        rule.onNodeWithText("Germany").performClick()
        assertEquals("de1.vpn.example", vm.serverId)
        rule.activity.onBackPressedDispatcher.onBackPressed()
        for (proto in listOf("openvpn", "openvpn443", "openvpntls2", "wg", "xr", "ss2", "np")) {
            vm.changeProtocol(proto)
            assertEquals("Germany", vm.currentServer!!.serverTitle)
            ring().performClick()
            waitForState(ConnectionState.Connected)
            rule.onNodeWithText("Protected").assertExists()
            ring().performClick()
            waitForState(ConnectionState.Disconnected)
            rule.onNodeWithText("Not protected").assertExists()
        }
        assertNull(vm.dialog)
    }

    /** The app is reopened (new activity and view model) while an OpenVPN tunnel stays up. */
    @Test
    fun reopenWhileUp() {
        logIn()
        vm.changeProtocol("openvpn")
        ring().performClick()
        waitForState(ConnectionState.Connected)
        val server = vm.currentServer!!.serverTitle
        rule.runOnUiThread { rule.activity.viewModelStore.clear() }
        rule.activityRule.scenario.recreate()
        rule.waitUntil(30_000) { !vm.autoConnect && vm.connectionState == ConnectionState.Connected }
        rule.waitUntil(30_000) { shows("Protected") && shows(server) }
        assertEquals(Screen.Home, vm.screen)
    }

    @Test
    fun freeCaptchaConnect() {
        ring().performClick()
        rule.waitUntil(30_000) { shadowOf(rule.activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(HCaptchaActivity::class.java.name, request.intent.component!!.className)
        assertTrue(request.intent.getStringExtra("siteKey")!!.isNotEmpty())
        val captcha = Robolectric.buildActivity(HCaptchaActivity::class.java, request.intent).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(captcha.isFinishing)
        shadowOf(rule.activity).receiveResult(request.intent, shadowOf(captcha).resultCode, shadowOf(captcha).resultIntent)
        waitForState(ConnectionState.Connected)
        assertEquals("", vm.email)
        rule.onNodeWithText("Protected").assertExists()
    }

    @Test
    fun fallbackDialog() {
        logIn()
        vm.changeProtocol("openvpn")
        val next = vm.findNextServer("openvpn")!!
        // The started tunnel service is never run, so the connection never comes up; 10 s later
        // (Robolectric's clock) the dialog offers the next protocol.
        fun connectNeverUp() {
            ring().performClick()
            rule.waitUntil(30_000) {
                shadowOf(Looper.getMainLooper()).idle()
                shadowOf(app).nextStartedService != null
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            rule.waitUntil(30_000) { shows("Server connection failed.  Switch to ${next.displayName} instead?") }
        }
        connectNeverUp()
        rule.onNodeWithText("Cancel").performClick()
        waitForState(ConnectionState.Disconnected, host = false)
        assertEquals("openvpn", vm.protocol)

        connectNeverUp()
        rule.onNodeWithText("Yes").performClick()
        assertEquals(next.proto, vm.protocol)
        waitForState(ConnectionState.Connected)
    }

    /** Connecting again before the first attempt's 10 s are up: its timer doesn't end the new one. */
    @Test
    fun retryOwnTime() {
        logIn()
        repeat(2) { // as in fallbackDialog, the started tunnel service is never run; 6 s pass after each start
            rule.runOnUiThread { vm.startVpn("openvpn") }
            rule.waitUntil(30_000) {
                shadowOf(Looper.getMainLooper()).idle()
                shadowOf(app).nextStartedService != null
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        }
        assertNull(vm.dialog)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() {
            StubServers.start()
            VpnServers.start()
        }
    }
}
