/*
 * Keeps one RowScope lambda that shows the "loginScreen.logIn" label with no size, weight or
 * colour set.
 */
package com.calnetia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ComposableSingletonsMainActivityKt {
    internal val `lambda-1`: @Composable RowScope.() -> Unit =
        {
            TrText("loginScreen.logIn")
        }
}
