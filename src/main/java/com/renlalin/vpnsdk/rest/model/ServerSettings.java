package com.renlalin.vpnsdk.rest.model;

/**
 * Not a BaseResponse, so it declares its own status. All getters return values as stored, which
 * may be null.
 */
public class ServerSettings {
    @T6.c_2("status")
    String status;

    @T6.c_2("dns_1")
    String dns1;

    @T6.c_2("dns_2")
    String dns2;

    @T6.c_2("special_dns_1")
    String specialDns1;

    @T6.c_2("special_dns_2")
    String specialDns2;

    @T6.c_2("password")
    String password;

    public String getDns1() {
        return dns1;
    }

    public String getDns2() {
        return dns2;
    }

    public String getPassword() {
        return password;
    }

    public String getSpecialDns1() {
        return specialDns1;
    }

    public String getSpecialDns2() {
        return specialDns2;
    }

    public String getStatus() {
        return status;
    }

}
