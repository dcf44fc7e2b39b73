/*
 * Reflective instance view of ParceledListSlice. getList reads the items, while append and
 * setLastSlice build a slice item by item on releases that have them.
 */
package com.zenvolix.mirror.android.content.pm;

import java.util.List;

import top.niunaijun.blackreflection.annotation.BClassName;

/**
 * Instance side of the hidden ParceledListSlice. append and setLastSlice exist only on old
 * releases. Java, so Kotlin callers see getList() as a platform type.
 */
@BClassName("android.content.pm.ParceledListSlice")
public interface ParceledListSliceContext {
    boolean append(Object item);

    void setLastSlice(boolean lastSlice);

    List<?> getList();
}
