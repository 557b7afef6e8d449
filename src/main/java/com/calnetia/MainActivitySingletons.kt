/*
 * Holds a RowScope composable showing the "loginScreen.logIn" translation with TrText's default
 * styling.
 */
package com.calnetia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object MainActivitySingletons {
    var lambda1: @Composable RowScope.() -> Unit = {
        TrText("loginScreen.logIn")
    }
}
