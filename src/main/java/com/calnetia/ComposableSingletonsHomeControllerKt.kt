/*
 * Keeps two composable lambdas as object fields so every caller reuses the same instances. One is
 * an empty content block. The other is a RowScope block that draws the "payments.getProVersion"
 * label in bold at 16sp, coloured with the theme's background colour.
 */
package com.calnetia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Named after its file: the Compose compiler generates ComposableSingletons$HomeControllerKt itself.
object ComposableSingletonsHomeControllerKt {
    /**
     * The body does nothing. The cast turns the wrapper returned by composableLambdaInstance into
     * a plain composable function type.
     */
    internal val `lambda-1`: @Composable () -> Unit =
        composableLambdaInstance(1856338483, false, @Composable fun() {
            // no-op
        }) as @Composable () -> Unit

    internal val `lambda-2`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(1965776484, false, @Composable fun RowScope.() {
            TrText(
                "payments.getProVersion",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = AppTheme.background,
            )
        }) as @Composable RowScope.() -> Unit
}
