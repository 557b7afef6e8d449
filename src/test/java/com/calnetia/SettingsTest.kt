/*
 * Tests the Settings screen of MainActivity for a logged-in account. startLoggedIn waits for
 * start-up, logs in through vm.vpnController and jumps to Settings by setting firstRun and screen.
 * Expected texts come from the app's langs/<id>.json assets through tr, so the checks follow
 * whichever language is current. restart clears the view model store and recreates the activity,
 * which shows that language, protocol and kill switch were read back from stored preferences. The
 * last test removes the keystore provider and expects opening encrypted preferences to fail.
 */
package com.calnetia

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StubServers
import java.security.Security

/** The Settings screen of a logged-in account, against the stand-in API. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest {
    @get:Rule(order = 0)
    val keyStore = TestKeyStore()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[GlobalStateViewModel::class.java]

    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Start-up counts as finished when autoConnect and loggedIn are both false.
     */
    private fun started() = rule.waitUntil(30_000) { !vm.autoConnect && !vm.loggedIn }

    private fun openSettings() {
        rule.runOnUiThread { vm.firstRun = false; vm.screen = Screen.Settings }
        rule.waitForIdle()
    }

    /** Starts, logs in through the view model's controller and opens Settings. */
    private fun startLoggedIn() {
        started()
        rule.runOnUiThread { vm.vpnController.login("premium@example.com", "Premium-Pass1", null, null) }
        // Login has finished once an email is stored and loggedIn is false again.
        rule.waitUntil(20_000) { vm.email != "" && !vm.loggedIn }
        openSettings()
    }

    /** A new start of the app over the same stored preferences. */
    private fun restart() {
        // Clearing the store first makes recreate build a new GlobalStateViewModel, which then has
        // to take its state from the stored preferences.
        rule.runOnUiThread { rule.activity.viewModelStore.clear() }
        rule.activityRule.scenario.recreate()
        started()
        openSettings()
    }

    /** The text of key in the file of the current language. */
    private fun tr(key: String, lang: String = vm.language): String {
        // The asset is read again on each call, so a missing file or key throws and fails the
        // test.
        var node: Any = JSONObject(rule.activity.assets.open("langs/$lang.json").bufferedReader().use { it.readText() })
        // Dotted keys walk nested objects: "account.changeLanguage" reads the "account" object,
        // then its "changeLanguage" entry. A non-object along the way, or a non-string at the end,
        // throws ClassCastException.
        key.split(".").forEach { node = (node as JSONObject).get(it) }
        return node as String
    }

    /** Opens a picker from its row and picks the entry; the entry's last node is the picker's. */
    private fun pick(rowKey: String, headerKey: String, entry: Lang) {
        rule.onNodeWithText(tr(rowKey)).performClick()
        waitFor(tr(headerKey))
        // The last scrollable node is taken as the picker's list, and it is scrolled until the
        // entry is composed.
        rule.onAllNodes(hasScrollAction()).onLast().performScrollToNode(hasText(entry.name))
        rule.onAllNodesWithText(entry.name).onLast().performClick()
        rule.waitForIdle()
    }

    @Test
    fun languageProtocolAndKillSwitchAreSetAndSurviveRestart() {
        startLoggedIn()
        // Each language: the picker closes and the screen title is read from that language's file.
        for (lang in SettingsDialog.Language.values) {
            // The row label is looked up in the language chosen by the previous pass, so each pick
            // must switch vm.language for the next lookup to match.
            pick("account.changeLanguage", "account.chooseLanguage", lang)
            assertEquals(lang.id, vm.language)
            // Zero header nodes shows that the picker closed after the pick.
            rule.onAllNodesWithText(tr("account.chooseLanguage")).assertCountEquals(0)
            rule.onAllNodesWithText(tr("settings", lang.id)).onFirst().assertExists()
        }
        for (proto in SettingsDialog.Protocol.values) {
            // The protocol picker uses the same key for its row and its header.
            pick("account.changeProtocol", "account.changeProtocol", proto)
            assertEquals(proto.id, vm.protocol)
        }
        // onNode needs exactly one toggleable node, the kill switch, so it is scrolled into view
        // first.
        rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(isToggleable())
        rule.onNode(isToggleable()).performClick()
        assertTrue(vm.killSwitchEnabled)

        // After the loops, the last language and the last protocol are the ones left set, and
        // those are expected after the restart.
        restart()
        val lang = SettingsDialog.Language.values.last()
        val proto = SettingsDialog.Protocol.values.last()
        assertEquals(lang.id, vm.language)
        assertEquals(proto.id, vm.protocol)
        assertTrue(vm.killSwitchEnabled)
        rule.onNodeWithText(lang.name).assertExists()
        rule.onNodeWithText(proto.name).assertExists()
        rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(isToggleable())
        rule.onNode(isToggleable()).assertIsOn()
    }

    @Test
    fun protocolPickerStaysClosedWhileConnected() {
        startLoggedIn()
        // The connection state is set directly, without any real connection.
        rule.runOnUiThread { vm.connectionState = ConnectionState.Connected }
        rule.onNodeWithText(tr("account.changeProtocol")).performClick()
        waitFor("Please disconnect the VPN connection in order to select a new protocol")
        // The refusal message shows, and the picker's entries stay absent.
        rule.onNodeWithText("Stealth Mode").assertDoesNotExist()
    }

    /** With no keystore the preferences are not opened unencrypted in its place. */
    @Test
    fun noPlainPreferencesWithoutKeyStore() {
        started()
        // The provider stays removed until TestKeyStore.after, which removes it by the same name.
        Security.removeProvider("AndroidKeyStore")
        // Any Exception passes; the check is only that no preferences object is returned.
        assertThrows(Exception::class.java) {
            (rule.activity.application as MainApplication).getEncryptedPreferences("global.conf")
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StubServers.start()
    }
}
