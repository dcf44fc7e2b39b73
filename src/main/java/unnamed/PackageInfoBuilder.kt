/*
 * Builds per-user copies of a virtual package's ApplicationInfo, PackageInfo and component infos.
 * Every builder first checks visibility and returns null when the package is neither installed for
 * the user nor asked for with MATCH_UNINSTALLED_PACKAGES. buildApplicationInfo fills in paths,
 * data dir, uid and the installed flag. buildPackageInfo and the component builders reuse it, and
 * build() then attaches the result to each copied component and strips metadata unless
 * GET_META_DATA is set.
 */
package unnamed

import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ComponentInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.ServiceInfo
import android.os.UserHandle
import com.zenvolix.lib.FCore
import com.zenvolix.lib.system.server.pm.FPackage
import com.zenvolix.lib.system.server.pm.FPackageUserState
import java.io.File

/**
 * Turns a virtual package and one user's state into the framework's info objects: fresh copies
 * with the user's data dir and uid, or null when the package is not installed for that user
 * (unless MATCH_UNINSTALLED_PACKAGES asks for it).
 */
object PackageInfoBuilder {

    /**
     * Example: flags 0 with state.installed false gives false; adding MATCH_UNINSTALLED_PACKAGES
     * to the flags makes it true.
     */
    private fun visible(flags: Int, state: FPackageUserState) =
        state.installed || flags and PackageManager.MATCH_UNINSTALLED_PACKAGES != 0

    @JvmStatic
    fun buildApplicationInfo(p: FPackage?, flags: Int, state: FPackageUserState, userId: Int): ApplicationInfo? {
        if (p == null || !visible(flags, state)) return null
        // The copy constructor keeps the package's parsed ApplicationInfo unchanged by the
        // per-user fields set below.
        val ai = ApplicationInfo(p.applicationInfo)
        ai.sourceDir = p.codePath
        ai.publicSourceDir = p.codePath
        // Native libraries are expected in a lib folder beside the APK: a codePath of
        // /x/app/p/base.apk gives /x/app/p/lib.
        ai.nativeLibraryDir = File(File(p.codePath).parentFile, "lib").path
        ai.dataDir = AppDataPaths.dataDir(p.packageName, userId).path
        // With virtual uids, UserHandle.getUid joins user and appId (user 1 with appId 10005 gives
        // 110005); otherwise every package reports the host's uid.
        ai.uid = if (FCore.get().isVirtualUid()) UserHandle.getUid(userId, p.settings.appId) else FCore.getHostUid()
        ai.enabled = state.enabled
        // FLAG_INSTALLED follows the user's state, so a package returned only through
        // MATCH_UNINSTALLED_PACKAGES shows as not installed.
        ai.flags = if (state.installed) ai.flags or ApplicationInfo.FLAG_INSTALLED else ai.flags and ApplicationInfo.FLAG_INSTALLED.inv()
        // Clearing the field on the copy drops metadata for this caller only; the package's own
        // ApplicationInfo keeps it.
        if (flags and PackageManager.GET_META_DATA == 0) ai.metaData = null
        return ai
    }

    @JvmStatic
    fun buildPackageInfo(
        p: FPackage, flags: Int, firstInstallTime: Long, lastUpdateTime: Long, state: FPackageUserState, userId: Int
    ): PackageInfo? {
        // Unlike buildApplicationInfo, p may not be null here.
        if (!visible(flags, state)) return null
        val pi = PackageInfo()
        pi.packageName = p.packageName
        pi.longVersionCode = p.versionCode
        pi.versionName = p.versionName
        pi.sharedUserId = p.sharedUserId
        pi.firstInstallTime = firstInstallTime
        pi.lastUpdateTime = lastUpdateTime
        // p is non-null and visibility has already passed, so this is never null. The same object
        // is shared by every component copied below.
        pi.applicationInfo = buildApplicationInfo(p, flags, state, userId)
        val appInfo = pi.applicationInfo
        if (flags and PackageManager.GET_ACTIVITIES != 0) {
            // Each info is copied before build sets its applicationInfo, and an empty list becomes
            // null rather than an empty array.
            pi.activities = p.activities.mapNotNull { build(ActivityInfo(it.info), appInfo, flags) }.toTypedArray().ifEmpty { null }
        }
        if (flags and PackageManager.GET_RECEIVERS != 0) {
            pi.receivers = p.receivers.mapNotNull { build(ActivityInfo(it.info), appInfo, flags) }.toTypedArray().ifEmpty { null }
        }
        if (flags and PackageManager.GET_SERVICES != 0) {
            pi.services = p.services.mapNotNull { build(ServiceInfo(it.info), appInfo, flags) }.toTypedArray().ifEmpty { null }
        }
        if (flags and PackageManager.GET_PROVIDERS != 0) {
            pi.providers = p.providers.mapNotNull { build(ProviderInfo(it.info), appInfo, flags) }.toTypedArray().ifEmpty { null }
        }
        // requestedPermissions stays null when the package requests none, even with
        // GET_PERMISSIONS set.
        if (flags and PackageManager.GET_PERMISSIONS != 0 && p.requestedPermissions.isNotEmpty()) {
            pi.requestedPermissions = p.requestedPermissions.toTypedArray()
        }
        if (flags and PackageManager.GET_SIGNATURES != 0) pi.signatures = p.signatures
        return pi
    }

    /**
     * [withAppInfo]: the copy carries the ApplicationInfo built for this user; otherwise the
     * package's parsed one.
     */
    @JvmStatic
    fun buildActivityInfo(a: FPackage.Activity, flags: Int, state: FPackageUserState, userId: Int, withAppInfo: Boolean): ActivityInfo? =
        component(ActivityInfo(a.info), a.owner, flags, state, userId, withAppInfo)

    @JvmStatic
    fun buildServiceInfo(s: FPackage.Service, flags: Int, state: FPackageUserState, userId: Int, withAppInfo: Boolean): ServiceInfo? =
        component(ServiceInfo(s.info), s.owner, flags, state, userId, withAppInfo)

    @JvmStatic
    fun buildProviderInfo(p: FPackage.Provider, flags: Int, state: FPackageUserState, userId: Int, withAppInfo: Boolean): ProviderInfo? =
        component(ProviderInfo(p.info), p.owner, flags, state, userId, withAppInfo)

    private fun <T : ComponentInfo> component(
        info: T, owner: FPackage, flags: Int, state: FPackageUserState, userId: Int, withAppInfo: Boolean
    ): T? {
        if (!visible(flags, state)) return null
        // withAppInfo false attaches owner.applicationInfo, which carries the parsed paths and uid
        // rather than this user's.
        val appInfo = if (withAppInfo) buildApplicationInfo(owner, flags, state, userId) else owner.applicationInfo
        return build(info, appInfo, flags)
    }

    private fun <T : ComponentInfo> build(info: T, appInfo: ApplicationInfo?, flags: Int): T? {
        // A null appInfo leaves the applicationInfo that the copied info already had.
        if (appInfo != null) info.applicationInfo = appInfo
        if (flags and PackageManager.GET_META_DATA == 0) info.metaData = null
        return info
    }
}
