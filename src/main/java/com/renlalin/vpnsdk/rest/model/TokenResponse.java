package com.renlalin.vpnsdk.rest.model;

/**
 * Not a BaseResponse, so it has a status but no message field.
 */
public class TokenResponse {
    @T6.c_2("status")
    public String status;

    @T6.c_2("last_product_change_ts")
    public long lastProductChangeTs;

    @T6.c_2("long_token")
    public String longToken;

    @T6.c_2("short_token")
    public String shortToken;

    @T6.c_2("short_token_expire_ts")
    public long shortTokenExpireTs;

    @T6.c_2("long_token_expire_ts")
    public long longTokenExpireTs;
}
