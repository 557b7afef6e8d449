/*
 * Holds a replaceable composable that shows the "loginScreen.logIn" translation in bold, 16 sp and
 * palette8, and must be invoked inside a RowScope.
 */
package com.calnetia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object LoginControllerSingletons {
    var lambda1: @Composable RowScope.() -> Unit = {
        TrText(
            "loginScreen.logIn",
            fontSize = 16.sp,
            color = AppColors.palette8,
            fontWeight = FontWeight.Bold,
        )
    }
}
