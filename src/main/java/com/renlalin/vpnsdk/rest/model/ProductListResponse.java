/*
 * Base response extended with the ProductEntry list found under the response key.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductListResponse extends BaseResponse {
    @SerializedName("response")
    public List<ProductEntry> responses;
}
