/*
 * Declares a final class with no members that cannot be instantiated from outside.
 */
package com.renlalin.vpnsdk;

public final class UtilityHolder {
    private UtilityHolder() {}

}
