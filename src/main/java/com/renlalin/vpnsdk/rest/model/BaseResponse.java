/*
 * Shared Gson base for responses that carry status and message strings; subclasses add their own
 * fields.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {
    @SerializedName("status")
    public String status;

    @SerializedName("message")
    public String message;

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }
}
