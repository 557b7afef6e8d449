/*
 * Gson model holding tls and scramble strings together with an expiry timestamp.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class ScrambleConfig {
    @SerializedName("tls")
    String tls;

    @SerializedName("scramble")
    String scramble;

    /**
     * A boxed Long, so a missing expire_ts stays null rather than becoming zero.
     */
    @SerializedName("expire_ts")
    Long expireTs;

    public Long getExpireTs() {
        return expireTs;
    }

    public String getScramble() {
        return scramble;
    }

    public String getTls() {
        return tls;
    }
}
