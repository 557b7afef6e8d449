/*
 * Empty final class that declares no fields, methods or constructors.
 */
package com.calnetia;

public final class Placeholder {
}
