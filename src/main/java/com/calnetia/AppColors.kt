package com.calnetia

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Compose colours, reached statically as AppColors.paletteN. palette7 and palette9 are built
 * from the same value, so they are equal. Changing one does not change the other.
 */
object AppColors {
    val palette1 = Color(0xFFFF8679)
    val palette2 = Color(0xFFF6FA78)
    val palette3 = Color(0xFF7EF478)
    val palette4 = Color(0xFF131313)
    val palette5 = Color(0xFFF8F8F8)
    val palette6 = Color(0xFFD8D8D8)
    val palette7 = Color(0xFF91C3D5)
    val palette8 = Color(0xFF000000)
    val palette9 = Color(0xFF91C3D5)
    val palette10 = Color(0xFFFFFFFF)

    val buttonBackground = palette7
    // Paywall
    val accent = palette3
    val highlight = palette1
    val onHighlight = palette8
    val cardBackground = palette7
    val labelText = palette8
    val iconTint = palette3
    val mainScreenBackgroundGradientBrush = Brush.verticalGradient(listOf(palette4, palette8))
}
