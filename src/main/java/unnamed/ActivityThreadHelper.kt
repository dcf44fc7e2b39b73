/*
 * Direct access to this process's ActivityThread and a reflective clear of PackageManager's static
 * caches.
 */
package unnamed

import android.app.ActivityThread
import android.content.pm.PackageManager

/** This process's android.app.ActivityThread and what is done to it directly. */
object ActivityThreadHelper {
    /**
     * Null before this process's ActivityThread exists.
     */
    @JvmStatic
    val currentActivityThread: ActivityThread?
        get() = ActivityThread.currentActivityThread()

    /**
     * Drops the package answers this process keeps (PackageManager's sPackageInfoCache and
     * sApplicationInfoCache), so what a vendor's preload filled in for the host is asked anew.
     */
    @JvmStatic
    fun clearHuaweiCache() {
        for (name in arrayOf("sPackageInfoCache", "sApplicationInfoCache")) {
            runCatching {
                // Each cache is read by reflection and cleared through its clear method; a missing
                // field or a null cache skips only that one.
                val cache = FieldAccessor.on(PackageManager::class.java).field(name).get<Any?>() ?: return@runCatching
                cache.javaClass.getMethod("clear").invoke(cache)
            }
        }
    }
}
