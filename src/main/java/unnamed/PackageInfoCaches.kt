/*
 * Replaces two static cache fields of PackageManager by reflection, so package and application
 * info lookups go through caches built on the given binder interface. setStatic tries a plain
 * reflective set first and falls back to sun.misc.Unsafe. Once both fields are set, the cache
 * contents are invalidated so entries made before the swap are not served.
 */
package unnamed

import android.content.pm.PackageManager
import android.os.IInterface
import com.zenvolix.lib.ApplicationInfoCache
import com.zenvolix.lib.PackageInfoCache
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * Puts PackageInfoCache and ApplicationInfoCache where the framework's PackageManager keeps its
 * info caches (the static sPackageInfoCache / sApplicationInfoCache), wrapping the process's
 * IPackageManager [pms], so blocked packages get the virtual service's answer. A client process
 * calls it once it has its IPackageManager; the caches exist from R (API 30) on.
 */
object PackageInfoCaches {

    @JvmStatic
    fun install(pms: IInterface) {
        // Below R nothing is touched. On R and later a missing field throws NoSuchFieldException
        // out of install.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) return
        setStatic(PackageManager::class.java.getDeclaredField("sPackageInfoCache"), PackageInfoCache(pms))
        setStatic(PackageManager::class.java.getDeclaredField("sApplicationInfoCache"), ApplicationInfoCache(pms))
        // A failed invalidation is ignored; the new caches stay installed either way.
        runCatching { PackageManager.invalidatePackageInfoCache() }
    }

    /** A static final field: plain reflection on Android, Unsafe where the JVM refuses it. */
    private fun setStatic(field: Field, value: Any) {
        field.isAccessible = true
        try {
            field.set(null, value)
        } catch (e: IllegalAccessException) {
            // The Unsafe path handles only static fields; check throws IllegalStateException for
            // any other field.
            check(Modifier.isStatic(field.modifiers))
            val unsafeClass = Class.forName("sun.misc.Unsafe")
            val unsafe = unsafeClass.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
            val base = unsafeClass.getMethod("staticFieldBase", Field::class.java).invoke(unsafe, field)
            val offset = unsafeClass.getMethod("staticFieldOffset", Field::class.java).invoke(unsafe, field) as Long
            // Writes the value at the field's static offset, which the final modifier cannot
            // block.
            unsafeClass.getMethod("putObject", Any::class.java, Long::class.javaPrimitiveType, Any::class.java)
                .invoke(unsafe, base, offset, value)
        }
    }
}
