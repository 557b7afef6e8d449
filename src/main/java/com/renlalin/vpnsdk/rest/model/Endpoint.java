/*
 * Immutable target built from a geo recommendation, holding a numeric type, a port, a host and a
 * no-fallback flag.
 */
package com.renlalin.vpnsdk.rest.model;

public class Endpoint {
    public final int type;
    public final int port;
    public final String host;
    public final boolean noFallback;

    public Endpoint(int type, int port, String host, Boolean noFallback) {
        this.type = type;
        this.port = port;
        this.host = host;
        // A null Boolean from JSON counts as false, so the primitive flag is always set.
        this.noFallback = noFallback != null && noFallback;
    }

    public int getPort() {
        return port;
    }

    public int getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public boolean isNoFallback() {
        return noFallback;
    }
}
