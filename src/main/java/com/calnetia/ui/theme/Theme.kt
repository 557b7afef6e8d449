/*
 * Wraps composable content in MaterialTheme, applying the app's own color set together with the
 * shared Typography and Shapes.
 */
package com.calnetia.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import com.calnetia.AppTheme

private val DarkColorPalette = darkColors(
    primary = Purple200,
    primaryVariant = Purple700,
    secondary = Teal200
)

private val LightColorPalette = lightColors(
    primary = Purple500,
    primaryVariant = Purple700,
    secondary = Teal200
)

/**
 * Background and surface both use AppTheme.substrate, and the slots not set here keep darkColors
 * defaults, so MaterialTheme treats this as a dark palette.
 */
private val vpn99Colors = darkColors(
    primary = AppTheme.text,
    background = AppTheme.substrate,
    surface = AppTheme.substrate
)

@Composable
fun VPN99Theme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable() () -> Unit) {

    // Content composed inside reads these colors, typography and shapes through MaterialTheme.
    MaterialTheme(
        colors = vpn99Colors,
        typography = Typography,
        shapes = Shapes,
        content = content
    )
}
