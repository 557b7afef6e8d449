// Stand-in for the VPN provider's API server (not available): every endpoint of
// com.renlalin.vpnsdk.rest.ApiService, DomainFallback's getproject and its fallback lists, answered
// from stubs/api-data.json (accounts, plans, servers) and the state this server keeps (sessions,
// registered accounts, device keys, ad-block flags).
//
// API keys: "csid" and each "apikey" field are checked against VpnCore.signApiKey's scheme for the
// keys in "apiKeys" plus the app's own key, read at run time from com.calnetia.AppConf.
// Captcha rule (no shared secret; the hCaptcha stand-in makes such tokens): a token is
// "P1_" + nonce + "." + lowercase hex SHA-256 of (siteKey + ":" + nonce), for the site key this server
// hands out in its 417 answer; each token is accepted once.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class ApiStandIn implements HttpHandler {
    private static final Gson G = new Gson();
    private static final SecureRandom RND = new SecureRandom();

    private final JsonObject data;
    private final long lastUpdate;
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, Session> byShort = new HashMap<>(), byLong = new HashMap<>();
    private final Map<String, String> deviceKeys = new HashMap<>(), deletions = new HashMap<>();
    private final Set<String> usedCaptchas = new HashSet<>(), captchaDevices = new HashSet<>();
    final List<Map<String, String>> savedLogs = new ArrayList<>();
    int port;

    private static final class Session {
        final String email;
        String longToken, shortToken;
        long longExp, shortExp;
        Session(String email) { this.email = email; }
    }

    private static final class Reply {
        final int code; final String body, type;
        Reply(int code, String body, String type) { this.code = code; this.body = body; this.type = type; }
    }

    ApiStandIn(Path dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        lastUpdate = Files.getLastModifiedTime(dataFile).toMillis() / 1000;
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            accounts.put(a.get("email").getAsString().toLowerCase(), a);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            synchronized (this) {
                r = route(path, q, token, ex.getRemoteAddress().getAddress().getHostAddress());
            }
        } catch (Exception e) {
            r = fail(500, 500, "Server error: " + e);
        }
        byte[] b = r.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private Reply route(String path, Map<String, String> q, String token, String remote) {
        switch (path) {
            case "/api/public/install": return install(q);
            case "/api/public/packages": return q.containsKey("email") ? passwordLogin(q) : tokenLogin(token);
            case "/api/public/mobilelogin": return mobileLogin(q);
            case "/api/public/token_refresh": return refresh(token);
            case "/api/public/timestamp-ip":
            case "/api/public/timestamp-ip/non-premium": return ok(o("last_update", lastUpdate, "ip", remote));
            case "/api/public/serverhost": return ok(o("secured", serverByIp(remote) != null ? 1 : 0));
            case "/api/serverlist": return ok(servers(false, false));
            case "/api/non-premium-serverlist": return ok(servers(true, false));
            case "/api/public/getproject": return project(q.get("dom"));
            case "/api/public/save_log":
                if (q.isEmpty()) return fail(400, 400, "Empty log");
                savedLogs.add(q);
                return ok(o("status", "success", "message", "Log saved"));
            case "/api/amapi/AddClient": return addClient(q);
            case "/api/amapi/ResetPassword":
                if (!validKey(q.get("apikey"))) return fail(403, 403, "Invalid API key");
                if (account(q.get("email")) == null) return fail(200, 404, "Email not found");
                return ok(o("status", "success", "message", "Password reset e-mail sent"));
            case "/crm/account-delete": {
                String email = deletions.remove(String.valueOf(q.get("token")));
                if (email == null) return new Reply(404, "Unknown or used link", "text/plain");
                close(email);
                return new Reply(200, "Account deleted", "text/plain");
            }
        }
        if (path.startsWith("/sdk-fallback/") && path.endsWith(".json")) {
            JsonElement list = data.getAsJsonObject("fallback").get(path.substring(14, path.length() - 5));
            if (list == null) return fail(404, 404, "No such list");
            return ok(o("api", G.fromJson(list.toString().replace("{port}", String.valueOf(port)), JsonArray.class)));
        }
        Session s = token == null ? null : byShort.get(token);
        if (s == null || s.shortExp < now()) return fail(401, 401, "Invalid or expired token");
        JsonObject a = accounts.get(s.email);
        if (path.startsWith("/api/amapi/") && !validKey(q.get("apikey"))) return fail(403, 403, "Invalid API key");
        if (path.startsWith("/api/public/addkey/")) return addKey(a, path.substring(19), q.get("deviceid"));
        switch (path) {
            case "/api/public/cconf": return serverConfig(a, q);
            case "/api/serverlist/zt":
                if (!bool(a, "zt")) return fail(403, 403, "Not a zero-trust client");
                return ok(servers(false, true));
            case "/api/public/logout":
                byShort.remove(s.shortToken);
                byLong.remove(s.longToken);
                return ok(o("status", "success", "message", "Logged out"));
            case "/api/public/acc_del": {
                String t = hex(16);
                deletions.put(t, s.email);
                return ok(o("status", "success", "acc_del_url", "https://127.0.0.1:" + port + "/crm/account-delete?token=" + t));
            }
            case "/api/public/GetAdBlock": return ok(o("status", "success", "result", str(a, "adblock", "off")));
            case "/api/public/SetAdBlock": {
                String v = String.valueOf(q.get("set"));
                if (!Set.of("on", "off", "1", "0").contains(v)) return fail(400, 400, "Invalid ad-block value");
                a.addProperty("adblock", v);
                return ok(o("status", "success", "message", "Ad-block set"));
            }
            case "/api/amapi/GetProducts": {
                JsonArray list = new JsonArray();
                JsonObject svc = service(a);
                if (svc != null) list.add(o("product_id", svc.get("id").getAsString(), "product_status", svc.get("status").getAsString(),
                        "product_type", svc.get("product_type").getAsString(), "username", str(a, "vpnUsername", ""), "password", str(a, "vpnPassword", "")));
                return ok(o("status", "success", "response", list));
            }
            case "/api/amapi/UpgradeProduct": {
                JsonObject svc = service(a), plan = plan(q.get("new_product_plan"));
                if (svc == null || !svc.get("id").getAsString().equals(q.get("product_id"))) return fail(404, 404, "Product not found");
                if (plan == null) return fail(400, 400, "Unknown plan");
                if (plan.get("id").getAsString().equals(str(a, "plan", null))) return fail(400, 400, "Already on this plan");
                setPlan(a, plan);
                return ok(o("status", "success", "message", "Plan changed"));
            }
            case "/api/amapi/NewProduct": {
                JsonObject plan = plan(q.get("type"));
                if (plan == null) return fail(400, 400, "Unknown plan");
                if (active(a) && "1".equals(plan(str(a, "plan", null)).get("type").getAsString()))
                    return fail(400, 400, "Account already has an active product");
                setPlan(a, plan);
                return ok(o("status", "success", "message", "Product created"));
            }
            case "/api/amapi/CancelRequest": {
                if (service(a) == null || bool(a, "cancelled")) return fail(400, 400, "No product to cancel");
                boolean now = "immediate".equals(q.get("type"));
                a.addProperty(now ? "cancelled" : "cancelAtPeriodEnd", true);
                return ok(o("status", "success", "message", now ? "Product cancelled" : "Cancellation at the end of the billing period"));
            }
            case "/api/amapi/CloseClient":
                close(s.email);
                return ok(o("status", "success", "message", "Account closed"));
        }
        return fail(404, 404, "Not found: " + path);
    }

    // ---- accounts and sessions ----

    private Reply passwordLogin(Map<String, String> q) {
        String email = String.valueOf(q.get("email")).toLowerCase();
        JsonObject a = accounts.get(email);
        if (a == null || !a.get("password").getAsString().equals(q.get("password")))
            return fail(200, 401, "Invalid email or password");
        String device = email + "|" + q.get("device_id");
        if (bool(a, "captcha") && !captchaDevices.contains(device)) {
            if (!captchaOk(q.get("hcaptcha_response")))
                return ok(o("status", "error", "code", 417, "message", "Captcha required", "hcaptcha", data.get("hcaptchaSiteKey").getAsString()));
            captchaDevices.add(device);
        }
        return ok(details(a, newSession(email)));
    }

    private Reply tokenLogin(String token) {
        Session s = token == null ? null : byShort.get(token);
        if (s == null || s.shortExp < now()) return fail(401, 401, "Invalid or expired token");
        return ok(details(accounts.get(s.email), s));
    }

    private Reply mobileLogin(Map<String, String> q) {
        String email = String.valueOf(q.get("email"));
        if (!email.startsWith("$RC")) return fail(400, 400, "Not an app-store user id");
        JsonObject a = accounts.get(email.toLowerCase());
        if (a == null) {
            a = o("id", nextId(), "email", email, "password", hex(8), "plan", null, "country", q.get("country"));
            accounts.put(email.toLowerCase(), a);
        }
        return ok(details(a, newSession(email.toLowerCase())));
    }

    private Reply refresh(String longToken) {
        Session s = longToken == null ? null : byLong.get(longToken);
        if (s == null || s.longExp < now()) return fail(401, 401, "Invalid or expired token");
        byShort.remove(s.shortToken);
        s.shortToken = hex(20);
        s.shortExp = now() + data.get("shortTokenTtl").getAsLong();
        byShort.put(s.shortToken, s);
        return ok(o("status", "success", "long_token", s.longToken, "short_token", s.shortToken, "long_token_expire_ts", s.longExp,
                "short_token_expire_ts", s.shortExp, "last_product_change_ts", num(accounts.get(s.email), "lastProductChange")));
    }

    private Reply addClient(Map<String, String> q) {
        if (!validKey(q.get("apikey"))) return fail(403, 403, "Invalid API key");
        String email = String.valueOf(q.get("email")), password = q.get("password");
        if (!email.contains("@")) return fail(400, 400, "Invalid e-mail address");
        if (password == null || password.isEmpty()) return fail(400, 400, "Password required");
        if (account(email) != null) return fail(409, 409, "Email already exists");
        JsonObject a = o("id", nextId(), "email", email, "password", password, "plan", data.get("freePlan").getAsString(),
                "captcha", true, "country", q.get("country"), "type", q.get("type"), "firstName", q.get("first_name"),
                "lastName", q.get("last_name"), "companyName", q.get("company_name"), "vpnUsername", "vpn" + hex(4), "vpnPassword", hex(8));
        accounts.put(email.toLowerCase(), a);
        return ok(o("status", "success", "username", email, "password", password,
                "vpn_username", str(a, "vpnUsername", ""), "vpn_password", str(a, "vpnPassword", "")));
    }

    private Session newSession(String email) {
        Session s = new Session(email);
        s.longToken = hex(24);
        s.shortToken = hex(20);
        s.longExp = now() + data.get("longTokenTtl").getAsLong();
        s.shortExp = now() + data.get("shortTokenTtl").getAsLong();
        byLong.put(s.longToken, s);
        byShort.put(s.shortToken, s);
        return s;
    }

    private void close(String email) {
        accounts.remove(email.toLowerCase());
        byShort.values().removeIf(s -> s.email.equals(email.toLowerCase()));
        byLong.values().removeIf(s -> s.email.equals(email.toLowerCase()));
        deviceKeys.keySet().removeIf(k -> k.startsWith(email.toLowerCase() + "|"));
    }

    private JsonObject details(JsonObject a, Session s) {
        JsonObject svc = service(a);
        JsonArray products = new JsonArray();
        if (svc != null && "Active".equals(svc.get("status").getAsString())) products.add(svc);
        return o("status", "success", "long_token", s.longToken, "short_token", s.shortToken, "long_token_expire_ts", s.longExp,
                "short_token_expire_ts", s.shortExp, "last_product_change_ts", num(a, "lastProductChange"), "email", str(a, "email", ""),
                "first_name", str(a, "firstName", ""), "last_name", str(a, "lastName", ""), "company_name", str(a, "companyName", ""),
                "ZT_client", bool(a, "zt") ? 1 : 0, "client_id", a.get("id").getAsString(), "debug", bool(a, "debug") ? "on" : "off",
                "products", o("product", products), "serviceid", svc == null ? null : svc.get("id").getAsString(),
                "pid", str(a, "plan", null), "totalresults", products.size(), "startnumber", 0, "numreturned", products.size());
    }

    /** The account's one service, or null without a plan. Only an "Active" one lets the account connect. */
    private JsonObject service(JsonObject a) {
        JsonObject p = plan(str(a, "plan", null));
        if (p == null) return null;
        String expiry = str(a, "expiry", "");
        long expTs = expiry.isEmpty() ? 0 : LocalDate.parse(expiry).atTime(23, 59, 59).toEpochSecond(ZoneOffset.UTC);
        String status = bool(a, "onHold") ? "Suspended" : bool(a, "cancelled") ? "Cancelled"
                : expTs != 0 && expTs < now() ? "Expired" : "Active";
        return o("id", a.get("id").getAsInt() * 10 + 1, "clientid", a.get("id").getAsInt(), "name", p.get("name").getAsString(),
                "product_type", p.get("type").getAsString(), "billingcycle", p.get("billingcycle").getAsString(), "nextduedate", expiry,
                "status", status, "username", str(a, "vpnUsername", ""), "password", str(a, "vpnPassword", ""),
                "expired_dt", expiry.isEmpty() ? "" : expiry + " 23:59:59", "expired_ts", expTs);
    }

    private boolean active(JsonObject a) {
        JsonObject svc = service(a);
        return svc != null && "Active".equals(svc.get("status").getAsString());
    }

    private void setPlan(JsonObject a, JsonObject plan) {
        int days = plan.get("days").getAsInt();
        a.addProperty("plan", plan.get("id").getAsString());
        a.addProperty("expiry", days == 0 ? "" : LocalDate.now(ZoneOffset.UTC).plusDays(days).toString());
        a.remove("cancelled");
        a.remove("cancelAtPeriodEnd");
        a.addProperty("lastProductChange", now());
    }

    // ---- servers and configs ----

    private JsonArray servers(boolean freeOnly, boolean ztOnly) {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("servers")) {
            JsonObject s = e.getAsJsonObject();
            if ((!freeOnly || !bool(s, "premium")) && (!ztOnly || bool(s, "zt"))) list.add(s);
        }
        return list;
    }

    private JsonObject serverByIp(String ip) {
        for (JsonElement e : data.getAsJsonArray("servers"))
            if (e.getAsJsonObject().get("ip").getAsString().equals(ip)) return e.getAsJsonObject();
        return null;
    }

    private static final Map<String, String> SERVER_KEYS = Map.of("openvpn", "openvpn", "ipsec", "ipsec", "ss2", "ss2", "np", "naive_proxy", "xr", "xray", "wg", "wg");

    private boolean offers(JsonObject plan, JsonObject server, String kind) {
        JsonObject protocols = server.getAsJsonObject("protocols");
        return plan.getAsJsonArray("protocols").contains(G.toJsonTree(kind))
                && protocols.has(SERVER_KEYS.get(kind)) && protocols.get(SERVER_KEYS.get(kind)).getAsBoolean();
    }

    private Reply addKey(JsonObject a, String proto, String deviceId) {
        String kind = Map.of("wg", "wg", "naive", "np", "xray", "xr", "ss2", "ss2").get(proto);
        if (kind == null) return fail(404, 404, "Unknown protocol");
        if (!active(a)) return fail(403, 403, "No active plan");
        if (!plan(str(a, "plan", null)).getAsJsonArray("protocols").contains(G.toJsonTree(kind)))
            return fail(403, 403, "Protocol not included in plan");
        if (deviceId == null || deviceId.isEmpty()) return fail(400, 400, "Device id required");
        String key = kind.equals("wg") ? Base64.getEncoder().encodeToString(bytes(32)) + " 10.7.0." + (2 + deviceKeys.size() % 250)
                : kind.equals("np") ? "u" + hex(4) + ":" + hex(8) : kind.equals("xr") ? UUID.randomUUID().toString() : hex(12);
        deviceKeys.putIfAbsent(a.get("email").getAsString().toLowerCase() + "|" + deviceId + "|" + kind, key);
        return ok(o("status", "success", "message", "Key added"));
    }

    private Reply serverConfig(JsonObject a, Map<String, String> q) {
        if (!active(a)) return fail(403, 403, "No active plan");
        JsonObject plan = plan(str(a, "plan", null)), srv = serverByIp(q.get("server_ip"));
        if (srv == null) return fail(404, 404, "Server not found");
        if (bool(srv, "premium") && !"1".equals(plan.get("type").getAsString())) return fail(403, 403, "Premium server");
        String proto = String.valueOf(q.get("proto"));
        String kind = Map.of("openvpn", "ipsec".equals(proto) ? "ipsec" : "openvpn", "ss2", "ss2", "naive_proxy", "np", "xray", "xr", "wg", "wg")
                .get(String.valueOf(q.get("vpn_proto")));
        if (kind == null || !offers(plan, srv, kind)) return fail(403, 403, "Protocol not available");
        String ip = srv.get("ip").getAsString();
        JsonArray dns = data.getAsJsonArray("dns");
        JsonObject doh = data.getAsJsonObject("doh");
        if (kind.equals("openvpn") || kind.equals("ipsec")) {
            boolean udp = "udp".equals(proto) || kind.equals("ipsec");
            String port = kind.equals("ipsec") ? str(srv, "ipsec_port", "500") : String.valueOf(q.get("port"));
            if (kind.equals("openvpn") && !srv.getAsJsonArray(udp ? "cipher_udp_ports" : "cipher_tcp_ports").contains(G.toJsonTree(port)))
                return fail(404, 404, "Port not offered");
            return new Reply(200, "client\ndev tun\nproto " + (udp ? "udp" : "tcp-client") + "\nremote " + ip + " " + port
                    + "\nnobind\npersist-key\nauth-user-pass\ncipher " + srv.getAsJsonArray("cipher").get(0).getAsString()
                    + "\nremote-cert-tls server\nverb 3\nmanagement %%management%%\nmanagement-query-passwords\nmanagement-hold"
                    + "\nstatus %%server-status%%\nlog %%server-log%%\ntmp-dir %%tmp-dir%%\n", "text/plain");
        }
        String key = deviceKeys.get(a.get("email").getAsString().toLowerCase() + "|" + q.get("deviceid") + "|" + kind);
        if (key == null) return fail(404, 404, "Service not found");
        String dns1 = dns.get(0).getAsString(), dns2 = dns.get(1).getAsString();
        switch (kind) {
            case "ss2":
                return ok(o("serverAddress", ip, "serverPort", srv.get("ss2_port").getAsString(), "cipher", srv.get("ss2_cipher").getAsString(),
                        "password", key, "dns1", dns1, "dns2", dns2));
            case "np":
                return ok(o("serverAddress", ip, "password", key, "dns1", dns1, "dns2", dns2, "dohHost", doh.get("host").getAsString(),
                        "dohPath", doh.get("path").getAsString(), "dnsIP", doh.get("ip").getAsString()));
            case "xr":
                String template = G.toJson(o("log", "%%log%%", "inbounds", List.of("%%inbound%%"), "outbounds", List.of(o("protocol", "vless",
                        "settings", o("vnext", List.of(o("address", ip, "port", srv.get("xr_port").getAsInt(),
                                "users", List.of(o("id", key, "encryption", "none"))))),
                        "streamSettings", o("network", "tcp", "security", "tls"))))).replace("\"%%log%%\"", "%%log%%").replace("\"%%inbound%%\"", "%%inbound%%");
                return ok(o("serverAddress", ip, "config", template, "dns1", dns1, "dns2", dns2, "dohHost", doh.get("host").getAsString(),
                        "dohPath", doh.get("path").getAsString(), "dnsIP", doh.get("ip").getAsString()));
            default:
                String[] wg = key.split(" ");
                return new Reply(200, "[Interface]\nPrivateKey = " + wg[0] + "\nAddress = " + wg[1] + "/32\nDNS = " + dns1 + ", " + dns2
                        + "\n\n[Peer]\nPublicKey = " + srv.get("wg_public").getAsString() + "\nAllowedIPs = 0.0.0.0/0\nEndpoint = "
                        + ip + ":" + srv.get("wg_port").getAsString() + "\n", "text/plain");
        }
    }

    private Reply install(Map<String, String> q) {
        if (!validKey(q.get("csid"))) return fail(403, 403, "Invalid csid");
        JsonArray recs = new JsonArray();
        String[][] wanted = {{"openvpn", "openvpn"}, {"openvpn443", "openvpn"}, {"ss2", "ss2"}, {"np", "naive_proxy"}, {"wg", "wg"}, {"ikev2", "ipsec"}};
        for (String[] w : wanted) {
            for (JsonElement e : data.getAsJsonArray("servers")) {
                JsonObject s = e.getAsJsonObject(), p = s.getAsJsonObject("protocols");
                if (p.has(w[1]) && p.get(w[1]).getAsBoolean()
                        && (!w[0].equals("openvpn443") || s.getAsJsonArray("cipher_tcp_ports").contains(G.toJsonTree("443")))) {
                    recs.add(o(w[0], s.get("hostname").getAsString(), "no_fallback", false));
                    break;
                }
            }
        }
        return ok(o("status", "success", "message", "", "geo_recommendations", recs));
    }

    private Reply project(String dom) {
        JsonObject projects = data.getAsJsonObject("projects");
        String brand = ("127.0.0.1:" + port).equals(dom) || ("localhost:" + port).equals(dom) ? data.get("brand").getAsString()
                : projects.has(String.valueOf(dom)) ? projects.get(dom).getAsString() : null;
        return brand == null ? fail(404, 404, "Unknown domain") : ok(o("vpn_brand", brand));
    }

    // ---- keys and captcha ----

    private boolean validKey(String signed) {
        if (signed == null) return false;
        List<String> keys = new ArrayList<>();
        data.getAsJsonArray("apiKeys").forEach(e -> keys.add(e.getAsString()));
        try {
            Class<?> conf = Class.forName("com.calnetia.AppConf");
            keys.add((String) conf.getMethod("getDecodedSecret").invoke(conf.getField("INSTANCE").get(null)));
        } catch (Exception | LinkageError ignored) {
        }
        long now = System.currentTimeMillis();
        for (String key : keys)
            for (long t : new long[]{now, now - 3_600_000L, now + 3_600_000L})
                if (signed.equals(sign(key, t))) return true;
        return false;
    }

    /** VpnCore.signApiKey's scheme: GMT day and hour inserted at the hour's offset, then MD5. */
    static String sign(String key, long millis) {
        ZonedDateTime t = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC);
        if (key.length() < t.getHour()) return null;
        String stamp = String.format("%02d%02d", t.getDayOfMonth(), t.getHour());
        return digest("MD5", key.substring(0, t.getHour()) + stamp + key.substring(t.getHour()));
    }

    private boolean captchaOk(String token) {
        if (token == null || !token.startsWith("P1_") || usedCaptchas.contains(token)) return false;
        int dot = token.lastIndexOf('.');
        if (dot <= 3) return false;
        String expected = digest("SHA-256", data.get("hcaptchaSiteKey").getAsString() + ":" + token.substring(3, dot));
        return expected.equals(token.substring(dot + 1)) && usedCaptchas.add(token);
    }

    // ---- helpers ----

    private JsonObject account(String email) { return email == null ? null : accounts.get(email.toLowerCase()); }

    private JsonObject plan(String id) {
        for (JsonElement e : data.getAsJsonArray("products"))
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    private int nextId() {
        int max = 1000;
        for (JsonObject a : accounts.values()) max = Math.max(max, a.get("id").getAsInt());
        return max + 1;
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static boolean bool(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean(); }

    private static long num(JsonObject o, String k) { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0; }

    private static String str(JsonObject o, String k, String def) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : def; }

    private static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], G.toJsonTree(kv[i + 1]));
        return j;
    }

    private static Reply ok(JsonElement body) { return new Reply(200, body.toString(), "application/json; charset=utf-8"); }

    private static Reply fail(int http, int code, String message) {
        return new Reply(http, o("status", "error", "code", code, "message", message).toString(), "application/json; charset=utf-8");
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static byte[] bytes(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return b; }

    private static String hex(int n) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes(n)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static String digest(String algorithm, String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
