/*
 * Drives the real MainActivity under Robolectric with a Compose test rule, checking outcomes
 * through the UI, started intents and GlobalStateViewModel fields. Each test first calls
 * openLogin, which waits for start-up and then sets view model state directly to reach the form.
 * logIn fills the two text fields, presses the form's button and waits for loggedIn to drop. The
 * key-store rule has the lower order, so it wraps the activity rule and is in place before the
 * activity launches. StubServers is started once for the whole class.
 */
package com.calnetia

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.StubServers

/** Log in on the Login screen and log out from the drawer, against the stand-in API. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LoginTest {
    @get:Rule(order = 0)
    val keyStore = TestKeyStore()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, so each access fetches the view model of the activity the rule holds now,
     * also after recreate().
     */
    private val vm get() = ViewModelProvider(rule.activity)[GlobalStateViewModel::class.java]

    /**
     * Polls the semantics tree until some node shows the text, and fails after 20 seconds.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for the start-up chain, closes the paywall and opens the Login screen. */
    private fun openLogin() {
        // Start-up counts as finished once neither autoConnect nor loggedIn is set.
        rule.waitUntil(30_000) { !vm.autoConnect && !vm.loggedIn }
        // waitForIdle below lets the screen recompose before any field is looked up.
        rule.runOnUiThread { vm.firstRun = false; vm.screen = Screen.Login }
        rule.waitForIdle()
    }

    private fun logIn(email: String, password: String) {
        // Takes the fields in LoginController's order: email first, then password.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement(email)
        fields[1].performTextReplacement(password)
        // The sibling condition picks the form's button rather than any other clickable node
        // labelled Log in.
        rule.onNode(hasText("Log in") and hasClickAction() and hasAnySibling(hasSetTextAction())).performClick()
        rule.waitUntil(20_000) { !vm.loggedIn }
        rule.waitForIdle()
    }

    @Test
    fun rightPasswordShowsTheAccountOnSettings() {
        openLogin()
        logIn("premium@example.com", "Premium-Pass1")
        // A successful login returns to Home.
        assertEquals(Screen.Home, vm.screen)
        assertEquals("premium@example.com", vm.email)
        rule.runOnUiThread { vm.screen = Screen.Settings }
        rule.waitForIdle()
        rule.onNodeWithText("premium@example.com").assertExists()
        rule.onNodeWithText("Paid until").assertExists()
        // This account's expiry starts with 2099, and Settings shows the same string.
        assertTrue(vm.expiry.startsWith("2099"))
        rule.onNodeWithText(vm.expiry).assertExists()
        // connectStatus has to be filled in and shown on Settings as well.
        assertNotEquals("", vm.connectStatus)
        rule.onNodeWithText(vm.connectStatus).assertExists()
    }

    @Test
    fun failedLoginsShowTheirDialogs() {
        openLogin()
        // Wrong password: the dialog's second button opens the password reset page.
        logIn("premium@example.com", "wrong")
        waitFor("Wrong email or password")
        rule.onNodeWithText("Forgot password?").performClick()
        // The system property gives the API host that the reset link is built on.
        val host = System.getProperty("calnetia.api.host")
        // nextStartedActivity pops the intent the button launched, and its data is the reset URL.
        assertEquals("https://$host/crm/passwordreset", shadowOf(rule.activity).nextStartedActivity?.dataString)
        // Empty fields end in the same dialog.
        logIn("", "")
        waitFor("Wrong email or password")
        rule.onNodeWithText("OK").performClick()
        // An account without an active plan (code 11) gets the on-hold dialog; no login took place.
        logIn("noplan@example.com", "NoPlan-Pass5")
        waitFor("Your subscription is on hold. Please update your payment method.")
        assertEquals("", vm.email)
        assertEquals(Screen.Login, vm.screen)
    }

    @Test
    fun captchaRequestRunsHCaptchaAndLogsInWithItsToken() {
        openLogin()
        // In this test the server answers this login with a captcha request instead of an account.
        logIn("guest@free.host.example", "Guest-Pass7")
        // The captcha screen is started for a result, so the test waits for that pending intent.
        rule.waitUntil(20_000) { shadowOf(rule.activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(HCaptchaActivity::class.java.name, started.intent.component?.className)
        // The captcha screen answers with its token, which goes back to the Login screen.
        val captcha = Robolectric.buildActivity(HCaptchaActivity::class.java, started.intent).setup().get()
        // Pressing the dialog's positive button ends HCaptchaActivity with a result, and idling
        // the main looper lets that finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_OK, shadowOf(captcha).resultCode)
        val answer = shadowOf(captcha).resultIntent
        // Handing the result back on the UI thread lets the Login screen's captcha handler retry
        // the login with the token.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, answer) }
        // Success shows up as the guest email being set in the view model.
        rule.waitUntil(20_000) { vm.email == "guest@free.host.example" }
        assertEquals(Screen.Home, vm.screen)
    }

    @Test
    fun logOutFromTheDrawerBringsBackTheFirstRunState() {
        openLogin()
        logIn("premium@example.com", "Premium-Pass1")
        // The first clickable node is taken to be the drawer button.
        rule.onAllNodes(hasClickAction())[0].performClick()
        waitFor("Log out")
        rule.onNodeWithText("Log out").performClick()
        // Logging out clears the email and leaves loggedIn false.
        rule.waitUntil(20_000) { vm.email == "" && !vm.loggedIn }
        rule.waitForIdle()
        // The paywall of a first run is back, also after a restart: the stored email is gone.
        assertTrue(vm.firstRun)
        waitFor("Restore purchases")
        // Clearing the ViewModelStore before recreate makes the new activity build a fresh view
        // model, so no state carries over in memory.
        rule.runOnUiThread { rule.activity.viewModelStore.clear() }
        rule.activityRule.scenario.recreate()
        assertEquals("", vm.email)
        waitFor("Restore purchases")
    }

    companion object {
        /**
         * Starts StubServers once for the class, before any rule launches the activity.
         */
        @BeforeClass
        @JvmStatic
        fun startServers() = StubServers.start()
    }
}
