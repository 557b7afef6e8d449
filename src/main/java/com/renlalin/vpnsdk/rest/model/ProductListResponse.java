package com.renlalin.vpnsdk.rest.model;

import java.util.List;

public class ProductListResponse extends BaseResponse {
    /**
     * Entries are ProductEntry, not the ServiceProduct type that ProductList holds.
     */
    @T6.c_2("response")
    public List<ProductEntry> responses;
}
