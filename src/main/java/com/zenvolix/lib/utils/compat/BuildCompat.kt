/*
 * Wraps each SDK_INT comparison in a named static call so Java and Kotlin callers share one form
 * of the check.
 */
package com.zenvolix.lib.utils.compat

import android.os.Build

/** SDK level checks: true when the device runs the named release or a later one. */
object BuildCompat {
    /**
     * SDK_INT is read at runtime, while the VERSION_CODES constants are fixed when compiled.
     */
    @JvmStatic
    fun isN(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    @JvmStatic
    fun isOreo(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    @JvmStatic
    fun isQ(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    @JvmStatic
    fun isR(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    @JvmStatic
    fun isS(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    @JvmStatic
    fun isT(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
