/*
 * Keeps one reusable composable with no arguments. It is wrapped by composableLambdaInstance and
 * cast back to a plain function type, and it shows a fixed literal line at 18sp, centred.
 */
package com.calnetia

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

object ComposableSingletonsShowDialogKt {
    internal val `lambda-1`: @Composable () -> Unit =
        composableLambdaInstance(-1332933514, false, @Composable fun() {
            // fillMaxWidth makes TextAlign.Center take effect. Without it the Text wraps its own
            // content, so there is no spare width to centre within.
            Text(
                text = "VPN99",
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }) as @Composable () -> Unit
}
