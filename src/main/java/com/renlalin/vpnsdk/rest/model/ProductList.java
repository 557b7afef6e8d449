package com.renlalin.vpnsdk.rest.model;

import java.util.List;

/**
 * The products list is null until it is set.
 */
public class ProductList {
    @T6.c_2("product")
    public List<ServiceProduct> products;
}
