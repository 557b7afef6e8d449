/*
 * Holds one composable-lambda wrapper around ShowDialogLambda.INSTANCE, created during class
 * initialization and returned by getShowDialogLambda.
 */
package com.calnetia;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

public final class ShowDialogSingletons {
    @NotNull
    public static final ShowDialogSingletons INSTANCE = new ShowDialogSingletons();

    /**
     * The field is public and not final, so reassigning it changes what getShowDialogLambda
     * returns afterwards.
     */
    @NotNull
    public static Function2<Composer, Integer, Unit> showDialogLambda = (Function2<Composer, Integer, Unit>) (Function2) ComposableLambdaKt.composableLambdaInstance(-1332933514, false, ShowDialogLambda.INSTANCE);

    @NotNull
    public final Function2<Composer, Integer, Unit> getShowDialogLambda() {
        return showDialogLambda;
    }
}
