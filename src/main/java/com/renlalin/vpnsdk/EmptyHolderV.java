/*
 * Declares an empty final class with no fields or methods.
 */
package com.renlalin.vpnsdk;

public final class EmptyHolderV {
}
