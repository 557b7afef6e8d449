package com.renlalin.vpnsdk.rest.model;

/**
 * Shared status and message. GeoResponse and TokenResponse declare their own status instead.
 */
public class BaseResponse {
    @T6.c_2("status")
    public String status;

    @T6.c_2("message")
    public String message;

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }
}
