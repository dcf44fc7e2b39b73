/*
 * Wraps the current ActivityThread in a reflection mirror, and every read of the property creates
 * a new mirror.
 */
package unnamed

import com.zenvolix.mirror.android.app.ActivityThreadContext
import top.niunaijun.blackreflection.BlackReflection

object FActivityThread {
    /** The mirror of this process's ActivityThread. */
    @JvmStatic
    val currentActivityThreadProxy: ActivityThreadContext
        get() = BlackReflection.create(ActivityThreadContext::class.java, ActivityThreadHelper.currentActivityThread, false)
}
