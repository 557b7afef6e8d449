package com.renlalin.vpnsdk.rest.model;

public class SecurityFlag {
    @T6.c_2("secured")
    int secured;

    /**
     * Any nonzero value counts as secured, including negatives. Only zero means not secured.
     */
    public boolean isSecured() {
        return secured != 0;
    }

}
