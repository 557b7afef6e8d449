/*
 * A Compose content lambda that takes a Composer and an int flags value and emits nothing; apart
 * from skip handling, it only opens and closes a trace event. SpeedTestSingletons wraps its
 * INSTANCE in a composable lambda under the same key, -992510371.
 */
package com.calnetia;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class SpeedTestLambda implements Function2 {
    public static final SpeedTestLambda INSTANCE = new SpeedTestLambda();

    public SpeedTestLambda() {
    }

    @Override
    public Object invoke(Object composer, Object obj) {
        Content((Composer) composer, ((Number) obj).intValue());
        return Unit.INSTANCE;

    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    public final void Content(Composer composer, int i) {
        // The body is skipped only when the low two bits of i are exactly 2, for example when i is
        // 2 or 6, and the composer reports skipping.
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-992510371, i, -1, "com.calnetia.ComposableSingletons$SpeedTestControllerKt.lambda-1.<anonymous> (SpeedTestController.kt:238)");
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
