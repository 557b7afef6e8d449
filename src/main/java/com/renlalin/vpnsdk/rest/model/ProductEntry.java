package com.renlalin.vpnsdk.rest.model;

/**
 * Individual product entry
 */
public class ProductEntry {

    /**
     * productId is a String here, while ServiceProduct uses an int id.
     */
    @T6.c_2("product_id")
    public String productId;

    @T6.c_2("product_status")
    public String productStatus;

    @T6.c_2("product_type")
    public String productType;

    @T6.c_2("username")
    public String username;

    @T6.c_2("password")
    public String password;
}
