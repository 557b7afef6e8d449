/*
 * Drives the first-run paywall of MainActivity under Robolectric, with StubServers started once
 * per class and TestKeyStore providing the keystore before the activity launches. paywallShown
 * runs before every test and waits for the monthly price, so each test begins on the paywall. The
 * tests then click Compose semantics nodes and check GlobalStateViewModel fields such as firstRun,
 * screen and email. Purchases.customerInfo is static and shared, so unpaidAgain puts back the
 * value captured in unpaid after each test. Links opened by clicks are read back from the
 * activity's started intents through openedUrls.
 */
package com.calnetia

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.EntitlementInfos
import com.revenuecat.purchases.Purchases
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StubServers
import java.util.Date

/** The paywall on a first run without a plan, against the API and RevenueCat stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class PaywallTest {
    /**
     * Order 0 puts the in-memory keystore in place before the order-1 activity rule starts
     * MainActivity, which needs it to open its encrypted preferences.
     */
    @get:Rule(order = 0)
    val keyStore = TestKeyStore()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This value is captured when each test instance is built, before any test body changes it, so
     * it holds the unpaid customer that unpaidAgain restores.
     */
    private val unpaid = Purchases.customerInfo
    /**
     * This is a getter rather than a stored value, so it looks the view model up from the current
     * activity on each read.
     */
    private val vm get() = ViewModelProvider(rule.activity)[GlobalStateViewModel::class.java]

    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The paywall counts as gone once no node shows its "Restore purchases" label.
     */
    private fun waitForPaywallGone() =
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Restore purchases").fetchSemanticsNodes().isEmpty() }

    /** The URLs opened (ACTION_VIEW) since the last call. */
    private fun openedUrls(): List<String> = generateSequence { shadowOf(rule.activity).nextStartedActivity }
        .filter { it.action == Intent.ACTION_VIEW }.mapNotNull { it.dataString }.toList()

    /**
     * The 20-second wait fails every test whose start-up never reaches the paywall price.
     */
    @Before
    fun paywallShown() = waitFor("$9.99")

    @After
    fun unpaidAgain() {
        // Purchases.customerInfo outlives the test instance, so a paid customer set by one test
        // would otherwise carry over to the next.
        Purchases.customerInfo = unpaid
    }

    @Test
    fun firstRunShowsBothPlansWithPrices() {
        rule.onNodeWithText("1 month").assertExists()
        rule.onNodeWithText("1 year").assertExists()
        rule.onNodeWithText("$9.99").assertExists()
        rule.onNodeWithText("$59.99").assertExists()
        rule.onNodeWithText("3 days free, then $59.99 per year").assertExists()
    }

    @Test
    fun buyingWithoutBillingEndsUnpaidOnThePaywall() {
        rule.onNodeWithText("Try for free").performClick()
        // The flow is expected to end with loggedIn false, firstRun still true, no email stored
        // and the yearly price still shown.
        rule.waitUntil(20_000) { !vm.loggedIn }
        rule.waitForIdle()
        rule.onNodeWithText("$59.99").assertExists()
        assertTrue(vm.firstRun)
        assertEquals("", vm.email)
    }

    @Test
    fun restoreWithoutPlanShowsRestoreFail() {
        rule.onNodeWithText("Restore purchases").performClick()
        waitFor("No active subscription found")
        assertTrue(vm.firstRun)
    }

    @Test
    fun closeLeavesToHome() {
        // The close icon is shown for a first recommendation of "openvpn"; it is the first clickable.
        assertEquals("openvpn", vm.serverList.first().proto)
        rule.onAllNodes(hasClickAction()).onFirst().performClick()
        waitForPaywallGone()
        // Closing clears firstRun and switches the screen to Home.
        assertFalse(vm.firstRun)
        assertEquals(Screen.Home, vm.screen)
    }

    @Test
    fun loginLinkOpensLogin() {
        rule.onNodeWithText("Log in").performClick()
        waitForPaywallGone()
        assertEquals(Screen.Login, vm.screen)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout, to tap inside the annotated span
    fun legalPrivacyAndTermsLinksOpenTheirUrls() {
        // The API host comes from a system property, so expected URLs are built from it rather
        // than fixed.
        val host = System.getProperty("calnetia.api.host")
        // This call drains the intents started so far, so each later check sees only what the
        // following click opened.
        openedUrls()
        rule.onNodeWithText("Privacy policy").performClick()
        assertEquals(listOf("https://$host/urls/?action=privacy"), openedUrls())
        rule.onNodeWithText("Terms of use").performClick()
        assertEquals(listOf("https://$host/urls/?action=terms"), openedUrls())

        // The support link is the annotated "self-service tool" span inside the disclaimer text.
        val legal = rule.onNodeWithText("self-service tool", substring = true)
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the text's current layout, and the !! assumes
        // this Text node defines that action.
        legal.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        // The offset of 4 lands inside the link text, away from the span's edges. For example, a
        // match at index 120 gives character 124, whose bounding-box centre is tapped.
        val at = layouts[0].layoutInput.text.text.indexOf("self-service tool") + 4
        // The character box and the touch coordinates are both relative to this text node, so the
        // centre can be clicked as it is.
        legal.performTouchInput { click(layouts[0].getBoundingBox(at).center) }
        assertEquals(listOf("https://support.google.com/googleplay/workflow/9827184"), openedUrls())
    }

    @Test
    fun paidStoreAccountTakesThePaidPath() {
        // An active "paid" entitlement marks the store account as paid. The expected email is then
        // the customer id followed by AppConf.rcDomain.
        Purchases.customerInfo = CustomerInfo("rc-paid-user", EntitlementInfos(mapOf("paid" to EntitlementInfo(true, Date()))))
        rule.onNodeWithText("Try for free").performClick()
        waitForPaywallGone()
        // Both conditions must hold, because the paywall disappearing alone does not show that
        // firstRun was cleared.
        rule.waitUntil(20_000) { vm.screen == Screen.Home && !vm.firstRun }
        assertEquals("rc-paid-user" + AppConf.rcDomain, vm.email)
    }

    companion object {
        /**
         * The servers start once per class, before the rules launch the first test's activity.
         */
        @BeforeClass
        @JvmStatic
        fun startServers() = StubServers.start()
    }
}
