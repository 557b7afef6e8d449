package com.calnetia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Named after its file: the Compose compiler generates ComposableSingletons$SpeedTestControllerKt itself.
object ComposableSingletonsSpeedTestControllerKt {
    /**
     * Empty content, shared so callers can pass a slot that draws nothing.
     */
    internal val `lambda-1`: @Composable () -> Unit =
        composableLambdaInstance(-992510371, false, @Composable fun() {
            // no-op
        }) as @Composable () -> Unit
}
