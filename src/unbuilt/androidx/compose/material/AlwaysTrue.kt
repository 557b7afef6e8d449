/*
 * Holds a predicate that accepts every Item it is given.
 */
package androidx.compose.material

/**
 * Private to this file; the lambda never reads its argument.
 */
private val AlwaysTrue: (Item) -> Boolean = { true }
