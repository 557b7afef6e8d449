/*
 * Declares an empty final class with no declared fields or methods.
 */
package com.renlalin.openvpn;

public final class Marker {
}
