/*
 * Reads startActivity arguments by their position relative to the first Intent in the array, so
 * one set of accessors serves both call layouts. Absent slots read as null or a default.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/**
 * The arguments of a startActivity call, read from where its Intent stands: IActivityManager puts
 * the Intent third, IActivityTaskManager fourth (after the calling feature id); both go on with
 * resolvedType, resultTo, resultWho, requestCode, startFlags, profilerInfo and options.
 */
object ActivityArgs {
    /**
     * -1 for a null array or when no Intent is present.
     */
    private fun index(args: Array<Any?>?) = args?.indexOfFirst { it is Intent } ?: -1

    /**
     * Example: with the Intent at index 2, requestCode (offset 4) is at index 6; with the Intent
     * at index 3, it is at index 7. An index past the end gives null.
     */
    private fun at(args: Array<Any?>?, offset: Int): Any? =
        index(args).let { if (it < 0) null else args!!.getOrNull(it + offset) }

    @JvmStatic
    fun intent(args: Array<Any?>?) = at(args, 0) as Intent?

    @JvmStatic
    fun resolveType(args: Array<Any?>?) = at(args, 1) as String?

    @JvmStatic
    fun resultTo(args: Array<Any?>?) = at(args, 2) as IBinder?

    @JvmStatic
    fun resultWho(args: Array<Any?>?) = at(args, 3) as String?

    @JvmStatic
    fun requestCode(args: Array<Any?>?) = at(args, 4) as Int? ?: -1

    @JvmStatic
    fun startFlags(args: Array<Any?>?) = at(args, 5) as Int? ?: 0

    /**
     * Offset 6, the profilerInfo slot, is skipped; options follow at offset 7.
     */
    @JvmStatic
    fun bOptions(args: Array<Any?>?) = at(args, 7) as Bundle?
}
