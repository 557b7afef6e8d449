/*
 * Response model that adds the acc_del_url value to the base status and message.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class AccountDeletion extends BaseResponse {
    @SerializedName("acc_del_url")
    public String accountDeleteUrl;
}
