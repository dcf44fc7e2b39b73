/*
 * Reflection mirror, named through BClassName, of the framework's internal styleable class: the
 * Window attribute array and the indexes of its fullscreen, background and translucency entries.
 */
package com.zenvolix.mirror.com.android.internal

import top.niunaijun.blackreflection.annotation.BClassName

/** The framework's window attributes, for reading a theme's window style. */
@BClassName("com.android.internal.R\$styleable")
interface RStyleableStatic {
    fun Window(): IntArray

    fun Window_windowFullscreen(): Int

    fun Window_windowBackground(): Int

    fun Window_windowIsTranslucent(): Int
}
