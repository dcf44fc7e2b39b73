/*
 * Keeps every virtual package's FPackageSettings in a map keyed by package name and guarded by
 * locking the map itself. createPackageSettings prepares an entry for an install. loadPackages and
 * loadPackage rebuild entries from parcel bytes in Storage.kv, registering a package's components
 * before its map entry changes. read decodes a single record.
 */
package unnamed

import android.content.pm.PackageParser
import android.os.Parcel
import android.os.Process
import com.zenvolix.lib.common.pm.InstallOption
import com.zenvolix.lib.system.server.pm.FPackage
import com.zenvolix.lib.system.server.pm.FPackageSettings

/**
 * The virtual packages' records: the live map PackageManagerService reads, loaded from and saved to
 * Storage.kv under "_f_package_<name>" (FPackageSettings.save writes them). Loading a record
 * registers its package's components with the package manager of this process.
 */
class PackageSettingsManager {

    @JvmField
    val packages: MutableMap<String, FPackageSettings> = HashMap()

    fun packageMap(): MutableMap<String, FPackageSettings> = packages

    fun getSettings(packageName: String): FPackageSettings? = synchronized(packages) { packages[packageName] }

    /**
     * The settings for a freshly parsed package: a package already known keeps its app id and user
     * states, a new one gets the next free app id. Nothing is stored until the caller saves.
     */
    fun createPackageSettings(packageName: String, pkg: PackageParser.Package, option: InstallOption): FPackageSettings {
        val fPackage = FPackage(pkg)
        synchronized(packages) {
            // An existing entry is reused and changed in place, so its appId and user states
            // survive a reinstall. A new entry is not added to the map here.
            val ps = packages[packageName] ?: FPackageSettings().also {
                it.packageName = packageName
                // Example: with no packages, max(FIRST_APPLICATION_UID - 1, 0) + 1 gives 10000;
                // with appIds 10000 and 10003 known, the next is 10004. Gaps are never reused.
                it.appId = maxOf(Process.FIRST_APPLICATION_UID - 1, packages.values.maxOfOrNull { s -> s.appId } ?: 0) + 1
            }
            ps.pkg = fPackage
            ps.installOption = option
            fPackage.settings = ps
            return ps
        }
    }

    fun loadPackages() {
        // Only keys with the prefix are records, and the rest of the key is the package name.
        for (key in Storage.kv.allKeys()) {
            if (key.startsWith(KEY_PREFIX)) loadPackage(key.substring(KEY_PREFIX.length))
        }
    }

    /** Re-reads one record: a stored package is registered again, a removed one is dropped. */
    fun loadPackage(packageName: String) {
        val pms = PackageManagerService.get() as PackageManagerService
        val ps = read(packageName)
        if (ps == null) {
            // removeAllComponents gets null when the package was never in the map.
            val old = synchronized(packages) { packages.remove(packageName) }
            pms.componentResolver.removeAllComponents(old?.pkg)
            return
        }
        // A record without a parsed package is neither registered nor stored, and any older entry
        // stays.
        val pkg = ps.pkg ?: return
        pkg.settings = ps
        // registered before the map entry changes, so the old copy's components are the ones dropped
        pms.registerPackage(pkg)
        synchronized(packages) { packages[packageName] = ps }
    }

    companion object {
        const val KEY_PREFIX = "_f_package_"

        /** The stored record of a package, or null when there is none (or it cannot be read). */
        @JvmStatic
        fun read(packageName: String): FPackageSettings? {
            // A missing key returns null before any parcel is obtained.
            val bytes = Storage.kv.decodeBytes(KEY_PREFIX + packageName) ?: return null
            val parcel = Parcel.obtain()
            return try {
                parcel.unmarshall(bytes, 0, bytes.size)
                // The parcel is rewound after unmarshall so the constructor reads from the start.
                parcel.setDataPosition(0)
                FPackageSettings(parcel, true)
            } catch (e: Throwable) {
                LogUtils.e("PackageSettingsManager", "bad record of $packageName", e)
                null
            } finally {
                // The parcel is recycled on both paths, after the settings have been read out of
                // it.
                parcel.recycle()
            }
        }
    }
}
