/*
 * Wraps the list of ServiceProduct entries read from the product key.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductList {
    @SerializedName("product")
    public List<ServiceProduct> products;
}
