package com.renlalin.vpnsdk.rest.model;

/**
 * Bandwidth is kept as text, with no parsing or units applied here.
 */
public class Bandwidth {
    @T6.c_2("bw")
    String bandwidth;

    public String getBandwidth() {
        return bandwidth;
    }
}
