/*
 * Pairs a language id with its display name.
 */
package com.calnetia

data class Lang(val id: String, val name: String)
