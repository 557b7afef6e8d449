// Stand-in for WireGuard's config library (com.wireguard.android:tunnel, not served): a config that does not parse.
package com.wireguard.config;

public class BadConfigException extends Exception {
    public BadConfigException(String message) {
        super(message);
    }
}
