/*
 * Gson model of one entry in a product list response: its id, status, type and a username and
 * password pair, all kept as strings.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * Individual product entry
 */
public class ProductEntry {

    @SerializedName("product_id")
    public String productId;

    @SerializedName("product_status")
    public String productStatus;

    @SerializedName("product_type")
    public String productType;

    @SerializedName("username")
    public String username;

    @SerializedName("password")
    public String password;
}
