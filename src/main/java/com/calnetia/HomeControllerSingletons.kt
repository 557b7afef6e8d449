/*
 * Holds replaceable composable lambdas: an empty placeholder and a bold 16 sp label showing the
 * "payments.getProVersion" translation in palette8.
 */
package com.calnetia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object HomeControllerSingletons {
    var lambda1: @Composable () -> Unit = {}

    /**
     * The RowScope receiver means callers can only invoke it inside a row scope, and since it is a
     * var it can be swapped at runtime.
     */
    var lambda2: @Composable RowScope.() -> Unit = {
        TrText(
            "payments.getProVersion",
            fontSize = 16.sp,
            color = AppColors.palette8,
            fontWeight = FontWeight.Bold,
        )
    }
}
