/*
 * Offers one static method whose empty body has no effect.
 */
package com.renlalin.vpnsdk;

public final class NoOpUtils {
    public static void doNothing() {}
}
