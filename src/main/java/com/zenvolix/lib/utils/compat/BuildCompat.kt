package com.zenvolix.lib.utils.compat

import android.os.Build

/** SDK level checks: true when the device runs the named release or a later one. */
object BuildCompat {
    @JvmStatic
    fun isN(): Boolean = Build.VERSION.SDK_INT >= 24

    @JvmStatic
    fun isOreo(): Boolean = Build.VERSION.SDK_INT >= 26

    @JvmStatic
    fun isQ(): Boolean = Build.VERSION.SDK_INT >= 29

    @JvmStatic
    fun isR(): Boolean = Build.VERSION.SDK_INT >= 30

    @JvmStatic
    fun isS(): Boolean = Build.VERSION.SDK_INT >= 31

    @JvmStatic
    fun isT(): Boolean = Build.VERSION.SDK_INT >= 33
}
