/*
 * Gson model of an account response. It extends the base status and message with long and short
 * tokens and their expiry timestamps, profile names and email, a nested product list, paging
 * counts and a captcha token. Primitive fields such as the timestamps and counts read zero when
 * their JSON key is absent.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class AccountDetails extends BaseResponse {
    @SerializedName("last_product_change_ts")
    public long lastProductChangeTs;

    @SerializedName("long_token")
    public String longToken;

    @SerializedName("short_token")
    public String shortToken;

    @SerializedName("short_token_expire_ts")
    public long shortTokenExpireTs;

    @SerializedName("long_token_expire_ts")
    public long longTokenExpireTs;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("company_name")
    public String companyName;

    @SerializedName("email")
    public String email;

    @SerializedName("ZT_client")
    public int ztClient;

    @SerializedName("client_id")
    public String clientId;

    /**
     * Boxed so that an absent code stays null rather than reading as zero.
     */
    @SerializedName("code")
    public Integer verificationCode;

    @SerializedName("debug")
    public String debug;

    @SerializedName("products")
    public ProductList products;

    @SerializedName("domain")
    public String domain;

    @SerializedName("serviceid")
    public String serviceId;

    @SerializedName("pid")
    public String productId;

    @SerializedName("totalresults")
    public int totalResults;

    @SerializedName("startnumber")
    public int startNumber;

    @SerializedName("numreturned")
    public int numReturned;

    @SerializedName("hcaptcha")
    public String captchaToken;

    /**
     * These name getters turn null into an empty string, so callers can show or join names without
     * a null check.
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
