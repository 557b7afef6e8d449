/*
 * A Compose content lambda that, unless skipped, makes a single TextKt.c call with a fixed string
 * literal, a modifier and the composer, wrapped in trace markers. ShowDialogSingletons wraps
 * INSTANCE under key -1332933514, the same key used for the trace event.
 */
package com.calnetia;

import androidx.compose.material.TextKt;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class ShowDialogLambda implements Function2 {
    public static final ShowDialogLambda INSTANCE = new ShowDialogLambda();

    public ShowDialogLambda() {
    }

    @Override
    public Object invoke(Object composer, Object obj) {
        // The arguments are cast to Composer and Number, so any other argument type fails here
        // with ClassCastException; any Number subtype is accepted through intValue.
        Content((Composer) composer, ((Number) obj).intValue());
        return Unit.INSTANCE;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    public final void Content(Composer composer, int i) {
        // This uses the same skip test as SpeedTestLambda: i of 2 or 6 with a skipping composer
        // ends the group without drawing.
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1332933514, i, -1, "com.calnetia.ComposableSingletons$ShowDialogKt.lambda-1.<anonymous> (ShowDialog.kt:43)");
        }
        TextKt.c("VPN99", androidx.compose.foundation.layout.SizeKt.h(Modifier.Companion, 0.0f, 1, null), 0L, androidx.compose.ui.unit.TextUnitKt.m(18), null, null, null, 0L, null, androidx.compose.ui.text.style.TextAlign.h(androidx.compose.ui.text.style.TextAlign.Companion.a()), 0L, 0, false, 0, 0, null, null, composer, 3126, 0, 130548);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
