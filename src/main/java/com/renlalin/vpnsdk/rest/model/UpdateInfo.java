package com.renlalin.vpnsdk.rest.model;

public class UpdateInfo {

    /**
     * Primitive long, so an unset value reads as 0, not null.
     */
    @T6.c_2("last_update")
    public long lastUpdate;
}
