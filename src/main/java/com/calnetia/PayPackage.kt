/*
 * Pairs a package identifier with its price held as display text.
 */
package com.calnetia

data class PayPackage(
    val id: String,
    val price: String
)
