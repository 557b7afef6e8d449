package com.renlalin.vpnsdk.rest.model;

/**
 * Fields are package-private and have no getters here, so only code in this package can read them.
 */
public class Credentials extends BaseResponse {
    @T6.c_2("username")
    String username;

    @T6.c_2("password")
    String password;

    @T6.c_2("vpn_username")
    String vpnUsername;

    @T6.c_2("vpn_password")
    String vpnPassword;
}
