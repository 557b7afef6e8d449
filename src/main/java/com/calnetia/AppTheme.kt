/*
 * Keeps one shared object of fixed, fully opaque ARGB Compose colors that other code reads by
 * name.
 */
package com.calnetia

import androidx.compose.ui.graphics.Color

object AppTheme {
    val negative = Color(0xFFFF8679)
    val middle = Color(0xFFF6FA78)
    val affirmative = Color(0xFF7EF478)
    val substrate = Color(0xFF131313)
    val map = Color(0xFFF8F8F8)
    val halo = Color(0xFFD8D8D8)
    val button = Color(0xFF91C3D5)

    val background = Color(0xFF000000)
    /**
     * Aliases button, so both names always hold the same Color value.
     */
    val defaultButton = button
    val text = Color(0xFFFFFFFF)
}
