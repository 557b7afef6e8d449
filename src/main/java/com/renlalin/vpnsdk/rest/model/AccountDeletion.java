package com.renlalin.vpnsdk.rest.model;

/**
 * Response carrying the account deletion URL along with the shared status and message.
 */
public class AccountDeletion extends BaseResponse {
    @T6.c_2("acc_del_url")
    public String accountDeleteUrl;
}
