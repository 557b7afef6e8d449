/*
 * Holds one composable-lambda wrapper around SpeedTestLambda.INSTANCE, created during class
 * initialization and returned by getSpeedTestLambda.
 */
package com.calnetia;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

public final class SpeedTestSingletons {

    @NotNull
    public static final SpeedTestSingletons INSTANCE = new SpeedTestSingletons();

    /**
     * The field is public and not final, so code that assigns it changes what the getter returns.
     */
    @NotNull
    public static Function2<Composer, Integer, Unit> speedTestLambda = (Function2<Composer, Integer, Unit>) (Function2) ComposableLambdaKt.composableLambdaInstance(-992510371, false, SpeedTestLambda.INSTANCE);

    @NotNull
    public final Function2<Composer, Integer, Unit> getSpeedTestLambda() {
        return speedTestLambda;
    }

}
