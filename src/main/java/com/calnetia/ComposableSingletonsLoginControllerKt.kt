/*
 * Keeps one RowScope lambda as a reusable field that draws the "loginScreen.logIn" label in bold
 * at 16sp with the theme's background colour.
 */
package com.calnetia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object ComposableSingletonsLoginControllerKt {
    /**
     * This is a plain Kotlin lambda, not a composableLambdaInstance wrapper, so it has no key or
     * tracking flag.
     */
    internal val `lambda-1`: @Composable RowScope.() -> Unit =
        {
            TrText(
                "loginScreen.logIn",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = AppTheme.background,
            )
        }
}
