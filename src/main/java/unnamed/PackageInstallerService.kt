/*
 * Carries out install, uninstall and clear of virtual packages on disk and in storage, and passes
 * block, clear-data and delete requests to PackageManagerService. Install and uninstall first run
 * a chain of steps: the first step that answers nonzero stops the chain, and its code comes back
 * negated. One shared instance is reached through PackageStateStore.stateOps.
 */
package unnamed

import com.zenvolix.lib.common.pm.InstallOption
import com.zenvolix.lib.system.server.pm.FPackageSettings
import java.io.File

/**
 * The package steps behind PackageManagerService (reached there as PackageStateStore.stateOps)
 * and the installer binder's handlers. Codes: 0 = done, anything else = refused or failed.
 */
class PackageInstallerService : PackageInstallerStub() {

    /** Checks the package, copies its APK into the virtual space and makes the user's data folder. */
    fun installPackage(ps: FPackageSettings, userId: Int): Int {
        // The signature check runs before the permission check. A refusal of 3 from either comes
        // back as -3, and nothing is copied.
        val code = runChain(listOf(SignatureChecker(), PermissionChecker()), ps, userId)
        if (code != 0) return -code
        // A settings record without a parsed package fails as -1.
        val pkg = ps.pkg ?: return -1
        val target = apkFile(ps.packageName)
        return try {
            // Comparing canonical paths skips the copy when the source already is the target file,
            // so installing from the stored copy leaves it in place.
            if (File(pkg.codePath).canonicalPath != target.canonicalPath) {
                FileUtils.mkdirs(target.parentFile!!)
                FileUtils.copy(File(pkg.codePath), target)
            }
            // Code paths are repointed only after the copy succeeds; an exception leaves them at
            // the source and returns -1.
            pkg.codePath = target.path
            pkg.applicationInfo.sourceDir = target.path
            pkg.applicationInfo.publicSourceDir = target.path
            FileUtils.mkdirs(AppDataPaths.dataDir(ps.packageName, userId))
            0
        } catch (e: Throwable) {
            LogUtils.e(TAG, "install ${ps.packageName} failed", e)
            -1
        }
    }

    /**
     * Removes the user's data and accounts of the package; [removeAll] (its last user) also drops
     * the APK copy and the stored record.
     */
    fun uninstallPackage(ps: FPackageSettings, removeAll: Boolean, userId: Int): Int {
        // The account cleanup's code is returned negated, but a nonzero code does not stop the
        // file and record removal below.
        val code = runChain(listOf(PackageAccountCleaner()), ps, userId)
        if (removeAll) {
            FileUtils.deleteDir(apkFile(ps.packageName).parentFile!!)
            // Writes null under the same key that PackageSettingsManager reads the record from.
            Storage.kv.putBytes(PackageSettingsManager.KEY_PREFIX + ps.packageName, null)
        }
        return -code
    }

    /** Clears the user's data of the package: private, external and cache folders. */
    fun clearPackage(ps: FPackageSettings, userId: Int): Int {
        FileUtils.deleteDir(AppDataPaths.dataDir(ps.packageName, userId))
        FileUtils.deleteDir(AppDataPaths.externalDir(ps.packageName, userId))
        FileUtils.deleteDir(AppDataPaths.cacheDir(ps.packageName, userId))
        // The private data folder is recreated empty, so a cleared package still has a data dir.
        FileUtils.mkdirs(AppDataPaths.dataDir(ps.packageName, userId))
        return 0
    }

    fun setPackageBlocked(ps: FPackageSettings?, blocked: Boolean, userId: Int): Int {
        // Null settings give -1 without reaching the package manager.
        ps ?: return -1
        pms.setPackageBlocked(ps.packageName, blocked, userId)
        return 0
    }

    fun clearPackageData(ps: FPackageSettings?, userId: Int): Int {
        ps ?: return -1
        pms.clearPackageData(ps.packageName, userId)
        return 0
    }

    fun deletePackage(ps: FPackageSettings?, userId: Int): Int {
        ps ?: return -1
        pms.uninstallPackageAsUser(ps.packageName, userId)
        return 0
    }

    private fun runChain(steps: List<CleanupStep>, ps: FPackageSettings, userId: Int): Int {
        for (step in steps) {
            // Each step gets the install option stored with the settings.
            val code = step.execute(ps, ps.installOption, userId)
            if (code != 0) {
                LogUtils.warn(TAG, "${ps.packageName}: ${step.javaClass.simpleName} answered $code")
                return code
            }
        }
        return 0
    }

    /**
     * Looked up on every use, and the cast to the concrete class throws if get() returns any other
     * implementation.
     */
    private val pms get() = PackageManagerService.get() as PackageManagerService

    /**
     * Example: com.a gives <dataDir>/app/com.a/base.apk; uninstalling with removeAll deletes the
     * whole app/com.a folder.
     */
    private fun apkFile(packageName: String) = File(AppDataPaths.dataDir, "app/$packageName/base.apk")

    companion object {
        private const val TAG = "PackageInstallerService"
    }
}

/** The installer steps PackageManagerService runs. */
object PackageStateStore {
    @JvmField
    val stateOps = PackageInstallerService()
}
