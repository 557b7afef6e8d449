package com.renlalin.vpnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.renlalin.openvpn.OpenVPNService;
import com.renlalin.vpnsdk.rest.VpnApiClient;
import com.renlalin.vpnsdk.rest.model.ProductEntry;
import com.renlalin.vpnsdk.rest.model.VpnServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubs.server.StubServers;

/** The SDK's commands from a caller's side: VPNSDK.invokeJson against the stand-in API server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkCommandsTest {
    // The caller's API key and accounts as in stubs/api-data.json.
    static final String CSID = "example-caller-api-key-0123456789";
    static final String EMAIL = "premium@example.com";
    static final String PASSWORD = "Premium-Pass1";

    /**
     * Filled by the SDK listener and read by send; it only holds results posted since send last
     * cleared it.
     */
    final List<Object[]> results = new ArrayList<>();
    Application app;

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    @Before
    public void init() {
        app = ApplicationProvider.getApplicationContext();
        // Runs before every test, so each test gets the SDK bound to a fresh listener that writes
        // into this instance's list.
        VPNSDK.initWithListener((event, code, data) -> results.add(new Object[]{event, code, data}), app);
    }

    /** Sends one command and waits for the first result posted under resultId: {code, data}. */
    Object[] send(int cmd, String data, int resultId) throws Exception {
        // Cleared first so that a result left over from an earlier command under the same id is
        // not taken as this command's answer.
        results.clear();
        VPNSDK.invokeJson("{\"cmd\":" + cmd + ",\"data\":" + data + "}");
        // 1500 rounds of looper idling plus a 10 ms sleep give the command at least about 15
        // seconds before the test fails.
        for (int i = 0; i < 1500; i++) {
            // Tasks posted to Robolectric's main looper only run when it is idled, so results the
            // SDK posts there reach the listener only here.
            shadowOf(Looper.getMainLooper()).idle();
            // The first result under resultId wins; results under any other id are skipped and
            // stay in the list.
            for (Object[] r : results)
                if ((int) r[0] == resultId) return new Object[]{r[1], r[2]};
            Thread.sleep(10);
        }
        throw new AssertionError("no result " + resultId + " for cmd " + cmd + ": " + results.size() + " others");
    }

    void activate() throws Exception {
        String domain = System.getProperty("calnetia.api.host");
        // Code 0 means the API accepted the domain and caller key.
        assertEquals(0, send(9, new JSONObject().put("api_domain", domain).put("csid", CSID).toString(), 12)[0]);
    }

    Map<?, ?> login(String email, String password, int expectedCode) throws Exception {
        // Login answers under result id 1, with the account fields as a map in the data.
        Object[] r = send(1, new JSONObject().put("username", email).put("password", password).toString(), 1);
        assertEquals(expectedCode, r[0]);
        return (Map<?, ?>) r[1];
    }

    @Test
    public void activationAnswersEndpointsAndUnknownKeyIsRefused() throws Exception {
        String domain = System.getProperty("calnetia.api.host");
        Object[] ok = send(9, new JSONObject().put("api_domain", domain).put("csid", CSID).toString(), 12);
        assertEquals(0, ok[0]);
        // A successful activation carries either no data or a list.
        assertTrue(ok[1] == null || ok[1] instanceof List);
        Object[] bad = send(9, new JSONObject().put("api_domain", domain).put("csid", "not-the-caller-api-key-0000000000").toString(), 12);
        assertEquals(VPNSDK.ResultCodes.ERROR_MESSAGE, bad[0]);
    }

    @Test
    public void loginGivesAccountOrRefusal() throws Exception {
        activate();
        login(EMAIL, "wrong-password", VPNSDK.ResultCodes.LOGIN_FAILED);
        Map<?, ?> account = login(EMAIL, PASSWORD, 0);
        assertEquals(EMAIL, account.get("clid"));
        assertEquals(false, account.get("free"));
        // The special user name with an empty password gives code 0 and a session token that
        // starts with "Bearer ".
        assertTrue(((String) login("$$get_token$$", "", 0).get("token")).startsWith("Bearer "));
        // An account with valid credentials but no plan is refused with NO_ACTIVE_PLAN, not
        // LOGIN_FAILED.
        login("noplan@example.com", "NoPlan-Pass5", VPNSDK.ResultCodes.NO_ACTIVE_PLAN);
    }

    /** Registers a new free account (cmd 21) and logs in with the captcha the server then asks for. */
    String registerAndLogin() throws Exception {
        // A random UUID without dashes is 32 hex characters; it makes a fresh email each run and
        // is reused as the captcha nonce.
        String nonce = UUID.randomUUID().toString().replace("-", ""), email = nonce + "@free.host.example";
        Object[] r = send(21, new JSONObject().put("email", email).put("password", "Free-Pass9").put("type", "np").put("countrycode", "US").toString(), 25);
        assertEquals(0, r[0]);
        // The first login of the new free account is refused with CAPTCHA_REQUIRED, and its data
        // carries the site key under "hcaptcha".
        String siteKey = (String) login(email, "Free-Pass9", VPNSDK.ResultCodes.CAPTCHA_REQUIRED).get("hcaptcha");
        // A solved captcha as the hCaptcha stand-in makes it: P1_<nonce>.<sha256(siteKey:nonce)>
        StringBuilder hex = new StringBuilder();
        // Each of the 32 digest bytes becomes two lowercase hex digits, so the token is "P1_", the
        // 32-character nonce, a dot and 64 hex characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest((siteKey + ":" + nonce).getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        Object[] ok = send(1, new JSONObject().put("username", email).put("password", "Free-Pass9").put("hcaptcha", "P1_" + nonce + "." + hex).toString(), 1);
        assertEquals(0, ok[0]);
        // An account made by command 21 with type "np" logs in as a free account.
        assertEquals(true, ((Map<?, ?>) ok[1]).get("free"));
        return email;
    }

    @Test
    public void freeRegistrationThenCaptchaLogin() throws Exception {
        activate();
        String email = registerAndLogin();
        // Registering the same email a second time is refused with REGISTRATION_FAILED.
        assertEquals(VPNSDK.ResultCodes.REGISTRATION_FAILED,
                send(21, new JSONObject().put("email", email).put("password", "x").put("type", "np").put("countrycode", "US").toString(), 25)[0]);
    }

    @Test
    public void serverListsComeFromServerAndCache() throws Exception {
        activate();
        login(EMAIL, PASSWORD, 0);
        Object[] premium = send(24, "{\"premium\":true}", 29);
        assertEquals(0, premium[0]);
        List<?> servers = (List<?>) premium[1];
        assertEquals(5, servers.size());
        List<?> free = (List<?>) send(24, "{\"premium\":false}", 29)[1];
        assertEquals(2, free.size());

        // The list is cached under its timestamp; a cached timestamp not older than the server's
        // makes the next call answer from the cache.
        String key = "__" + System.getProperty("calnetia.api.host").replace(".", "__");
        RegistryDbHelper db = new RegistryDbHelper(app);
        // The SDK writes the cache in the background, so this polls up to 300 times 10 ms until
        // the list appears.
        for (int i = 0; i < 300 && db.getValue("SERVER_LIST" + key) == null; i++) Thread.sleep(10);
        assertTrue(db.getValue("SERVER_LIST" + key).contains("de1.vpn.example"));
        db.putValue("SERVER_LIST" + key, "[{\"name\":\"Cached\",\"ip\":\"127.0.0.9\"}]");
        // Long.MAX_VALUE as the cached timestamp means no server timestamp can be newer, so the
        // cache must be used.
        db.putValue("SERVER_LIST_TS" + key, Long.toString(Long.MAX_VALUE));
        // Waits until the new timestamp reads back before asking again.
        for (int i = 0; i < 300 && !String.valueOf(db.getValue("SERVER_LIST_TS" + key)).equals(Long.toString(Long.MAX_VALUE)); i++) Thread.sleep(10);
        Thread.sleep(100);
        List<?> cached = (List<?>) send(24, "{\"premium\":true}", 29)[1];
        assertEquals(1, cached.size());
        // Entries from the cache come back as VpnServer objects, just as server entries do.
        assertEquals("Cached", ((VpnServer) cached.get(0)).getName());
    }

    @Test
    public void logoutEndsSession() throws Exception {
        activate();
        login(EMAIL, PASSWORD, 0);
        assertEquals(0, send(18, "{}", 22)[0]);
        assertEquals(0, send(38, "{}", 46)[0]);
        // After command 38 the session is gone, so account info (18) now fails with LOGIN_FAILED.
        assertEquals(VPNSDK.ResultCodes.LOGIN_FAILED, send(18, "{}", 22)[0]);
    }

    @Test
    public void productsPlanChangeCancelCloseAndPasswordReset() throws Exception {
        activate();
        String email = registerAndLogin();
        Object[] products = send(57, "{}", 57);
        assertEquals(0, products[0]);
        // A fresh free account reports product type "2"; after changing to premium-yearly it
        // reports "1".
        assertEquals("2", ((ProductEntry) ((List<?>) products[1]).get(0)).productType);

        assertEquals(0, send(50, "{\"type\":\"premium-yearly\"}", 50)[0]);
        // A plan type the API does not offer gives FAILURE.
        assertEquals(VPNSDK.ResultCodes.FAILURE, send(50, "{\"type\":\"no-such-plan\"}", 50)[0]);
        assertEquals("1", ((ProductEntry) ((List<?>) send(57, "{}", 57)[1]).get(0)).productType);
        assertEquals(0, send(58, "{\"type\":\"other\"}", 58)[0]);
        assertEquals(0, send(23, new JSONObject().put("email", email).toString(), 27)[0]);
        // Command 23 succeeds for a registered email and fails for an unknown one.
        assertEquals(VPNSDK.ResultCodes.FAILURE, send(23, "{\"email\":\"nobody@example.com\"}", 27)[0]);
        assertEquals(0, send(22, "{}", 26)[0]);
        // After command 22 the account's credentials no longer log in.
        login(email, "Free-Pass9", VPNSDK.ResultCodes.LOGIN_FAILED);
    }

    @Test
    public void accountInfo() throws Exception {
        activate();
        login(EMAIL, PASSWORD, 0);
        assertEquals("premium", ((Map<?, ?>) send(18, "{}", 22)[1]).get("account_type"));
        // This username is also the one the connect test expects in the started service's extras.
        assertEquals("vpn1001", ((Map<?, ?>) send(19, "{}", 23)[1]).get("username"));
        assertEquals("2099-12-31", ((Map<?, ?>) send(20, "{}", 24)[1]).get("exp_date"));
    }

    @Test
    public void adBlockGetAndSet() throws Exception {
        activate();
        registerAndLogin();
        // A new free account starts with ad blocking off; a value other than on or off is refused.
        assertEquals("off", ((Map<?, ?>) send(82, "{}", 82)[1]).get("adblock"));
        assertEquals(0, send(81, "{\"adblock\":\"on\"}", 81)[0]);
        assertEquals("on", ((Map<?, ?>) send(82, "{}", 82)[1]).get("adblock"));
        assertEquals(VPNSDK.ResultCodes.FAILURE, send(81, "{\"adblock\":\"maybe\"}", 81)[0]);
    }

    /** A reply body sent as a quoted string loses only its escapes; the connected state has the connected code. */
    @Test
    public void quotedBodiesAndStateCodes() {
        // The outer quotes are dropped and each backslash escape is undone, so \" becomes " and \/
        // becomes /.
        assertEquals("{\"url\":\"https://a/b\"}",
                new VpnApiClient.HeaderUnquoteInterceptor().unquote("\"{\\\"url\\\":\\\"https:\\/\\/a\\/b\\\"}\""));
        assertEquals(VpnState.CODE_CONNECTED, VpnState.fromName("CONNECTED").getCode());
    }

    @Test
    public void connectFetchesConfigAndStartsService() throws Exception {
        activate();
        login(EMAIL, PASSWORD, 0);
        assertEquals(0, send(51, "{\"vpn_type\":0}", 51)[0]);
        String connect = "{\"ip_addr\":\"127.0.0.4\",\"proto\":\"tcp\",\"port\":\"443\",\"ipv6_leak\":1,\"kill_switch\":0}";
        // Without the user's VPN consent the consent activity comes first.
        ShadowVpnService.setPrepareResult(new Intent());
        VPNSDK.invokeJson("{\"cmd\":3,\"data\":" + connect + "}");
        Intent consent = null;
        for (int i = 0; i < 500 && consent == null; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            consent = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(VPNSDK.VPNActivity.class.getName(), consent.getComponent().getClassName());
        // A null prepare result stands for consent already given, so the same connect now answers
        // code 0 under result 3.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(0, send(3, connect, 3)[0]);
        Intent started = null;
        // The service start is polled for up to 1000 times 10 ms.
        for (int i = 0; i < 1000 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
            Thread.sleep(10);
        }
        assertNotNull(started);
        assertEquals(OpenVPNService.class.getName(), started.getComponent().getClassName());
        assertEquals("vpn1001", started.getStringExtra("username"));
        // The service gets the account's VPN username and a config text that names the chosen
        // server address.
        assertTrue(started.getStringExtra("config").contains("127.0.0.4"));
        // Disconnect with no service running reports the stopped state (result 5).
        assertEquals(0, send(4, "{}", 5)[0]);
    }
}
