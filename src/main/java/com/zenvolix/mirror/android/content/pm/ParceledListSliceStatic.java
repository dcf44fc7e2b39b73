/*
 * Creates a ParceledListSlice by reflection, either from a list or empty through the no-argument
 * constructor on old releases.
 */
package com.zenvolix.mirror.android.content.pm;

import java.util.List;

import top.niunaijun.blackreflection.annotation.BClassName;

/**
 * Constructors of the hidden ParceledListSlice. The no-arg one exists only on old releases (none
 * on current ones, where the call answers null). Java, so Kotlin callers see platform types.
 */
@BClassName("android.content.pm.ParceledListSlice")
public interface ParceledListSliceStatic {
    Object _new(List<?> list);

    Object _new();
}
