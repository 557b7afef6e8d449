package com.renlalin.vpnsdk.rest.model;

public class ResultResponse extends BaseResponse {
    @T6.c_2("result")
    String result;

    /**
     * Returns the value as stored, which may be null, unlike the AccountDetails name getters.
     */
    public String getResult() {
        return result;
    }
}
