package com.calnetia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsMainActivityKt {
    internal val `lambda-1`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(228180209, false, @Composable fun RowScope.() {
            // Unlike the other log-in label, this one keeps TrText's default size, weight and
            // colour.
            TrText("loginScreen.logIn")
        }) as @Composable RowScope.() -> Unit
}
