package com.renlalin.vpnsdk.rest.model;

/**
 * id and clientId are ints here, while AccountDetails keeps clientId as a String.
 */
public class ServiceProduct {
    @T6.c_2("id")
    public int id;

    @T6.c_2("clientid")
    public int clientId;

    @T6.c_2("name")
    public String name;

    @T6.c_2("product_type")
    public String productType;

    @T6.c_2("regdate")
    public String regDate;

    @T6.c_2("billingcycle")
    public String billingCycle;

    @T6.c_2("nextduedate")
    public String nextDueDate;

    @T6.c_2("status")
    public String status;

    @T6.c_2("username")
    public String username;

    @T6.c_2("password")
    public String password;

    /**
     * Expiry is stored twice, as text and as a number. Nothing here keeps the two in step.
     */
    @T6.c_2("expired_dt")
    public String expiredDt;

    @T6.c_2("expired_ts")
    public long expiredTs;
}
