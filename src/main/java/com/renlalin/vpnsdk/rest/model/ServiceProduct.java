/*
 * Gson model of one service product inside a ProductList: numeric id and client id, name, type,
 * registration and due dates, billing cycle, status, credentials and expiry. Dates stay raw
 * strings. Expiry appears both as the expired_dt string and as the expired_ts number, which reads
 * zero if absent.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class ServiceProduct {
    @SerializedName("id")
    public int id;

    @SerializedName("clientid")
    public int clientId;

    @SerializedName("name")
    public String name;

    @SerializedName("product_type")
    public String productType;

    @SerializedName("regdate")
    public String regDate;

    @SerializedName("billingcycle")
    public String billingCycle;

    @SerializedName("nextduedate")
    public String nextDueDate;

    @SerializedName("status")
    public String status;

    @SerializedName("username")
    public String username;

    @SerializedName("password")
    public String password;

    @SerializedName("expired_dt")
    public String expiredDt;

    @SerializedName("expired_ts")
    public long expiredTs;
}
