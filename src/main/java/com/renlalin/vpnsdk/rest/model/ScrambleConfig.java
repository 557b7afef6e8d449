package com.renlalin.vpnsdk.rest.model;

public class ScrambleConfig {
    @T6.c_2("tls")
    String tls;

    @T6.c_2("scramble")
    String scramble;

    /**
     * A boxed Long, so getExpireTs can return null, and unboxing it without a check throws.
     */
    @T6.c_2("expire_ts")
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
