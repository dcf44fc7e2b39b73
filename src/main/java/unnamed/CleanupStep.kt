/*
 * Defines the chain contract and three steps: cache removal, which always passes, a signature
 * comparison with the stored settings, and a shared-uid check. The codes 1 and 2 tell which check
 * failed. PermissionChecker also answers run-time permission queries through one shared instance.
 */
package unnamed

import android.content.pm.PackageManager
import com.zenvolix.lib.FCore
import com.zenvolix.lib.common.pm.InstallOption
import com.zenvolix.lib.system.server.pm.FPackageSettings

/**
 * One step of a package chain (install checks, uninstall and cache cleanup): 0 lets the chain go
 * on, any other code stops it and is the chain's answer.
 */
interface CleanupStep {
    fun execute(ps: FPackageSettings, option: InstallOption, userId: Int): Int
}

/** Deletes the package's cache folder of that user. */
class ClearCacheExecutor : CleanupStep {
    override fun execute(ps: FPackageSettings, option: InstallOption, userId: Int): Int {
        FileUtils.deleteDir(AppDataPaths.cacheDir(ps.packageName, userId))
        // Clears both the separate cache dir and the cache folder inside the app's data dir.
        FileUtils.deleteDir(java.io.File(AppDataPaths.dataDir(ps.packageName, userId), "cache"))
        return 0
    }
}

/** An update must carry the signatures of the package it replaces (when both are signed). */
class SignatureChecker : CleanupStep {
    override fun execute(ps: FPackageSettings, option: InstallOption, userId: Int): Int {
        val newSignatures = ps.pkg?.signatures ?: return 0
        // The previous install is read from storage; a first install, or a side without
        // signatures, lets the package through.
        val old = PackageSettingsManager.read(ps.packageName)?.pkg?.signatures ?: return 0
        if (newSignatures.isEmpty() || old.isEmpty()) return 0
        // Sets ignore order and duplicates: [A,B] against [B,A] passes, while [A] against [A,B]
        // fails with 1.
        return if (newSignatures.toSet() == old.toSet()) 0 else 1
    }
}

/**
 * A package may not ask to share the uid of Android's own system packages. At run time, a virtual
 * app holds a permission its manifest asks for when the host holds it too.
 */
class PermissionChecker : CleanupStep {
    override fun execute(ps: FPackageSettings, option: InstallOption, userId: Int): Int {
        val sharedUserId = ps.pkg?.sharedUserId ?: return 0
        return if (sharedUserId.startsWith("android.uid.")) 2 else 0
    }

    /** PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for [permission] of the user's package. */
    fun check(userId: Int, packageName: String, permission: String): Int {
        val requested = PackageManagerService.get()
            .getPackageInfo(packageName, PackageManager.GET_PERMISSIONS, userId)?.requestedPermissions.orEmpty()
        // A permission the manifest never requested is denied even when the host holds it.
        if (permission !in requested) return PackageManager.PERMISSION_DENIED
        // The answer is the host's own grant, checked for the binder caller or, outside a binder
        // call, for this process.
        return FCore.getContext().checkCallingOrSelfPermission(permission)
    }

    companion object {
        private val instance = PermissionChecker()

        @JvmStatic
        fun get() = instance
    }
}
