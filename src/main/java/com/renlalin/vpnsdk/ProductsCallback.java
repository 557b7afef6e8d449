/*
 * Turns a successful product query from fetchProducts into the product list for a
 * ProductListCallback, and passes error messages through unchanged. A null listener ignores both.
 */
package com.renlalin.vpnsdk;

import com.renlalin.vpnsdk.rest.model.BaseResponse;
import com.renlalin.vpnsdk.rest.model.ProductListResponse;

import callbacks.ProductListCallback;

class ProductsCallback implements VpnCore.ResultCallback {

    public final VpnCore core;
    public final ProductListCallback listener;

    public ProductsCallback(VpnCore core, ProductListCallback listener) {
        this.core = core;
        this.listener = listener;
    }

    @Override
    public void onError(String message) {
        if (listener != null) {
            listener.onError(message);
        }
    }

    @Override
    public void onSuccess(BaseResponse response) {
        if (listener != null) {
            // The cast needs the body to be a ProductListResponse; any other BaseResponse subtype
            // throws ClassCastException here.
            ProductListResponse resultResponse = (ProductListResponse) response;
            listener.onSuccess(resultResponse.responses);
        }
    }
}
