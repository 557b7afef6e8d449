/*
 * A final class with no members, so it cannot be subclassed.
 */
package com.renlalin.vpnsdk;

public final class VpnSdkUtils {
}
