/*
 * Base status and message response plus a single result string read from JSON.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class ResultResponse extends BaseResponse {
    @SerializedName("result")
    String result;

    public String getResult() {
        return result;
    }
}
