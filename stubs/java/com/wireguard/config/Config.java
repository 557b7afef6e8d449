// Stand-in for WireGuard's config library (com.wireguard.android:tunnel, not served): parses a wg-quick
// config ([Interface] PrivateKey/Address/DNS/MTU/ListenPort, [Peer] PublicKey/PresharedKey/AllowedIPs/
// Endpoint/PersistentKeepalive) and refuses what WireGuard refuses: text outside a section, unknown
// sections or keys, keys that are not 32 bytes of base64, a missing private or public key.
package com.wireguard.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Parses a wg-quick config into flat lists of raw strings and an MTU that stays 1280 when the file
 * sets none. WireGuard's own Config instead builds an Interface and its Peers and leaves an unset
 * MTU empty. It also rejects bad addresses, DNS servers, allowed IPs and endpoints, which this
 * stub keeps as text without checking.
 */
public final class Config {
    public final List<String> addresses = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedIps = new ArrayList<>();
    public final List<String> endpoints = new ArrayList<>();
    public int mtu = 1280;

    public static Config parse(InputStream stream) throws IOException, BadConfigException {
        Config config = new Config();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String section = null, line;
        boolean privateKey = false;
        int peers = 0, publicKeys = 0;
        while ((line = reader.readLine()) != null) {
            int comment = line.indexOf('#');
            line = (comment >= 0 ? line.substring(0, comment) : line).trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("[")) {
                section = line.toLowerCase();
                if (section.equals("[peer]")) peers++;
                else if (!section.equals("[interface]")) throw new BadConfigException("Unknown section " + line);
                continue;
            }
            int eq = line.indexOf('=');
            if (section == null || eq < 0) throw new BadConfigException("Unexpected line " + line);
            String key = line.substring(0, eq).trim().toLowerCase(), value = line.substring(eq + 1).trim();
            switch (section + key) {
                case "[interface]privatekey": privateKey = key(value); break;
                case "[interface]address": split(value, config.addresses); break;
                case "[interface]dns": split(value, config.dnsServers); break;
                case "[interface]mtu": config.mtu = number(value); break;
                case "[interface]listenport": case "[peer]persistentkeepalive": number(value); break;
                case "[peer]publickey": if (key(value)) publicKeys++; break;
                case "[peer]presharedkey": key(value); break;
                case "[peer]allowedips": split(value, config.allowedIps); break;
                case "[peer]endpoint": config.endpoints.add(value); break;
                default: throw new BadConfigException("Unknown attribute " + key);
            }
        }
        if (!privateKey || publicKeys < peers) throw new BadConfigException("Missing key");
        return config;
    }

    private static boolean key(String value) throws BadConfigException {
        try {
            if (Base64.getDecoder().decode(value).length == 32) return true;
        } catch (IllegalArgumentException ignored) {
        }
        throw new BadConfigException("Invalid key");
    }

    private static int number(String value) throws BadConfigException {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new BadConfigException("Invalid number " + value);
        }
    }

    private static void split(String value, List<String> into) {
        for (String part : value.split(",")) if (!part.trim().isEmpty()) into.add(part.trim());
    }
}
