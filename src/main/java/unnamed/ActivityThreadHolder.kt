/*
 * Holds the process-wide AppConfig in a volatile field, so a write from a binder thread is seen by
 * later readers on other threads. Accessor's reads fall back to empty names and user 0 until the
 * config is set.
 */
package unnamed

import android.os.Process
import com.zenvolix.lib.common.AppConfig

/** A virtual app's process: the config it was given at "_init_" (ActivityThreadHook.setAppConfig). */
object ActivityThreadHolder {
    @Volatile
    @JvmField
    var mAppConfig: AppConfig? = null

    /** The real uid of this process. */
    val uid: Int
        get() = Process.myUid()

    /**
     * Returns the object itself, for Java callers.
     */
    @JvmStatic
    fun getInstance() = this

    /**
     * The getter's JVM name is accessor, so Java code calls accessor() rather than getAccessor,
     * which the separate function provides.
     */
    @get:JvmName("accessor")
    val accessor: Accessor
        get() = Accessor

    @JvmStatic
    fun getAccessor() = Accessor

    /** The app this process runs, read from its config. */
    object Accessor {
        fun getPackageName(): String = mAppConfig?.packageName ?: ""

        fun getProcessName(): String = mAppConfig?.processName ?: ""

        fun getUserId(): Int = mAppConfig?.userId ?: 0

        /** Whether this process has been set up for a virtual app already. */
        fun hasAppConfig(): Boolean = mAppConfig != null
    }
}
