package com.renlalin.vpnsdk.rest.model;

/**
 * Account response that repeats the TokenResponse token fields and adds profile, product and
 * paging fields.
 */
public class AccountDetails extends BaseResponse {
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

    @T6.c_2("first_name")
    public String firstName;

    @T6.c_2("last_name")
    public String lastName;

    @T6.c_2("company_name")
    public String companyName;

    @T6.c_2("email")
    public String email;

    @T6.c_2("ZT_client")
    public int ztClient;

    @T6.c_2("client_id")
    public String clientId;

    /**
     * Boxed so an absent code stays null instead of reading as zero.
     */
    @T6.c_2("code")
    public Integer verificationCode;

    @T6.c_2("debug")
    public String debug;

    @T6.c_2("products")
    public ProductList products;

    @T6.c_2("domain")
    public String domain;

    @T6.c_2("serviceid")
    public String serviceId;

    @T6.c_2("pid")
    public String productId;

    @T6.c_2("totalresults")
    public int totalResults;

    @T6.c_2("startnumber")
    public int startNumber;

    @T6.c_2("numreturned")
    public int numReturned;

    @T6.c_2("hcaptcha")
    public String captchaToken;

    /**
     * The name getters return an empty string rather than null, so callers can display or join
     * them without checks.
     */
    public String getCompanyName() {
        return companyName == null ? "" : companyName;
    }

    public String getFirstName() {
        return firstName == null ? "" : firstName;
    }

    public String getLastName() {
        return lastName == null ? "" : lastName;
    }
}
