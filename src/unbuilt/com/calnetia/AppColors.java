/*
 * Holds ten Compose colors, each built once at class initialization by passing a long literal to
 * ColorKt.Color. They are exposed through getters on INSTANCE, and the private constructor keeps
 * any other instance from being created.
 */
package com.calnetia;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.compose.ui.graphics.ColorKt;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 1)
public final class AppColors {
    public static final int STABLE_VERSION = 0;

    @NotNull
    public static final AppColors INSTANCE = new AppColors();
    public static final long palette1 = ColorKt.Color(4294936185L);
    public static final long palette2 = ColorKt.Color(4294376056L);
    public static final long palette3 = ColorKt.Color(4286510200L);
    public static final long palette4 = ColorKt.Color(4279440147L);
    public static final long palette5 = ColorKt.Color(4294506744L);
    public static final long palette6 = ColorKt.Color(4292401368L);
    /**
     * palette7 and palette9 come from the same literal, so they hold equal values, but editing one
     * leaves the other unchanged.
     */
    public static final long palette7 = ColorKt.Color(4287742933L);
    public static final long palette8 = ColorKt.Color(4278190080L);
    public static final long palette9 = ColorKt.Color(4287742933L);
    public static final long palette10 = ColorKt.Color(4294967295L);

    private AppColors() {
    }

    /**
     * Each getter returns its static field as is; the fields are also public, so callers may read
     * them directly.
     */
    public final long getPalette1() {
        return palette1;
    }

    public final long getPalette2() {
        return palette2;
    }

    public final long getPalette3() {
        return palette3;
    }

    public final long getPalette4() {
        return palette4;
    }

    public final long getPalette5() {
        return palette5;
    }

    public final long getPalette6() {
        return palette6;
    }

    public final long getPalette7() {
        return palette7;
    }

    public final long getPalette8() {
        return palette8;
    }

    public final long getPalette9() {
        return palette9;
    }

    public final long getPalette10() {
        return palette10;
    }
}
