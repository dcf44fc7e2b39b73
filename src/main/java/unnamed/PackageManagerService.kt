/*
 * Serves as the package manager for apps installed inside this runtime. It keeps per-user install
 * state in package settings and indexes each package's activities, services, receivers and
 * providers in a component resolver. Lookups for application, package and component info are
 * answered from those two stores, and some packages fall back to the host system package manager.
 * Install parses and records an APK, then notifies monitors; uninstall and delete reverse that per
 * user or for the whole package. Built ApplicationInfo and PackageInfo objects are cached per
 * package and dropped on registration or uninstall. Settings reads lock the settings map, resolver
 * access takes the resolver lock, and install, uninstall and delete also hold installLock first.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Binder
import android.os.Build
import com.zenvolix.lib.FCore
import com.zenvolix.lib.R
import com.zenvolix.lib.abs.ISystemService
import com.zenvolix.lib.common.pm.InstallOption
import com.zenvolix.lib.common.pm.InstallResult
import com.zenvolix.lib.common.pm.InstalledPackage
import com.zenvolix.lib.system.server.pm.FPackage
import com.zenvolix.lib.system.server.pm.FPackageSettings
import com.zenvolix.lib.utils.AbiUtils
import com.zenvolix.lib.utils.compat.BuildCompat
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implements the binder stub, so it can be called in-process or handed out as a remote binder, and
 * takes part in the runtime's service lifecycle through systemReady and systemStarted.
 */
class PackageManagerService : IFPackageManagerService.Stub(), ISystemService {
    companion object {
        /**
         * Tag for this class's log lines; clearPackageCache logs under a separate tag of its own.
         */
        private const val TAG = "FPackageManagerService"

        /**
         * User manager shared by every instance; most entry points check isUserAvailable with it
         * before doing any work.
         */
        @JvmField
        val userManager: IUserManager = UserManagerService.getService()

        /**
         * Last result of get(), reused while its binder answers a ping.
         */
        @JvmField
        var cachedService: IFPackageManagerService? = null

        /**
         * Last result of getHost(), kept apart from cachedService because it always refers to the
         * registered binder.
         */
        @JvmField
        var cachedHostService: IFPackageManagerService? = null

        /**
         * The cached instance while its binder answers a ping, else a fresh one (a local instance
         * is itself a Binder). Throws when no "package_manager" binder is registered.
         */
        @JvmStatic
        fun get(): IFPackageManagerService {
            val service = cachedService
            if (null != service && service.asBinder().pingBinder()) return service
            // Outside both server and client modes, calls go to the registered remote service; in
            // either mode a fresh in-process instance is built instead of a proxy.
            cachedService = if (!FCore.isServer && !FCore.isClient) {
                IFPackageManagerService.Stub.asInterface(FCore.get().getService("package_manager"))
            } else {
                PackageManagerService()
            }
            return cachedService ?: throw IllegalStateException("no package_manager service")
        }

        /**
         * Unlike get(), this never builds a local instance and always wraps the registered
         * "package_manager" binder, whatever the mode.
         */
        @JvmStatic
        fun getHost(): IFPackageManagerService {
            val service = cachedHostService
            if (null != service && service.asBinder().pingBinder()) return service
            cachedHostService = IFPackageManagerService.Stub.asInterface(FCore.get().getService("package_manager"))
            return cachedHostService ?: throw IllegalStateException("no package_manager service")
        }

        /**
         * Example: ("com.a", null) gives "com.a", while ("com.a", "com.a:remote") gives
         * "com.a:remote"; an empty string is kept as given.
         */
        @JvmStatic
        fun processNameOrDefault(defProcessName: String, processName: String?): String {
            return if (processName == null) defProcessName else processName
        }
    }

    /**
     * Loads and saves package settings; packageSettings below is its live map, so its reloads show
     * up directly in lookups here.
     */
    @JvmField
    val settingsStore = PackageSettingsManager()

    /**
     * Holds the per-type intent resolvers plus the providers-by-authority map; every read and
     * write here holds its lock.
     */
    @JvmField
    val componentResolver = ComponentResolver()

    /**
     * Listeners told of installs and uninstalls, called in the order they were added; duplicates
     * are not filtered, so adding one twice calls it twice.
     */
    @JvmField
    val monitors: MutableList<PackageMonitor> = ArrayList()

    /**
     * Same map object the settings store fills; readers here synchronize on the map itself.
     */
    @JvmField
    val packageSettings: Map<String, FPackageSettings> = settingsStore.packageMap()

    /**
     * Serializes install, uninstall and delete; uninstall and delete take it before the
     * packageSettings lock, so that order must be kept to avoid deadlock.
     */
    @JvmField
    val installLock = Any()

    /**
     * False until systemStarted runs; isInitialized reports it.
     */
    @JvmField
    var systemStartedFlag = AtomicBoolean(false)

    /**
     * Outer key is the package name, inner key is Pair(flags, userId). For example, flags 0 and
     * flags 128 for user 0 are cached separately. The map has no lock of its own.
     */
    @JvmField
    val applicationInfoCache = HashMap<String, HashMap<Pair<Int, Int>, ApplicationInfo>>()

    /**
     * Same shape as applicationInfoCache, holding PackageInfo results from getPackageInfo.
     */
    @JvmField
    val packageInfoCache = HashMap<String, HashMap<Pair<Int, Int>, PackageInfo>>()

    /**
     * Registered only in server mode by systemReady, for host package added and removed
     * broadcasts.
     */
    @JvmField
    val packageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            TAG.logI("onReceive Package Action: $action = ${intent.data}")
            if (action == null || action.isEmpty()) return
            val dataString = intent.dataString
            // A broadcast without a data URI makes the store reload every package.
            if (dataString == null || dataString.isEmpty()) {
                settingsStore.loadPackages()
            } else {
                // For example, "package:com.example" becomes "com.example". Only packages already
                // known here are reloaded; other host packages are ignored.
                val packageName = dataString.replace("package:", "")
                if (packageSettings[packageName] != null) {
                    settingsStore.loadPackage(packageName)
                }
            }
        }
    }

    fun addMonitor(monitor: PackageMonitor) {
        monitors.add(monitor)
    }

    /**
     * Three paths: an explicit component gives at most one result through getServiceInfo. A named
     * package known here is matched only against that package's service filters. Anything else
     * goes to the global service resolver.
     */
    private fun queryIntentServicesInternal(
        intent: Intent, resolvedType: String?, flags: Int, userId: Int
    ): List<ResolveInfo> {
        var i = intent
        var c = i.component
        if (c == null) {
            if (i.selector != null) {
                // all components in the selector must have the same package
                i = i.selector!!
                c = i.component
            }
        }
        if (c != null) {
            // An explicit component yields an empty list when it isn't registered or
            // getServiceInfo returns null.
            val result = ArrayList<ResolveInfo>(1)
            val sInfo = getServiceInfo(c, flags, userId)
            if (sInfo != null) {
                val ri = ResolveInfo()
                ri.serviceInfo = sInfo
                result.add(ri)
            }
            return result
        }
        // The package comes from the selector when one replaced the intent; a package unknown here
        // falls through to the global query.
        val pkgName = i.`package`
        val ps = synchronized(packageSettings) { packageSettings[pkgName] }
        if (ps != null) {
            val pkg = ps.pkg!!
            val services = pkg.services
            val result = synchronized(componentResolver.lock) {
                val resolver = componentResolver.serviceResolver
                if (services == null) {
                    null
                } else {
                    // The resolver's flags field is shared state, so it is set and used inside the
                    // same lock hold as the query.
                    resolver.flags = flags
                    // MATCH_DEFAULT_ONLY keeps only filters that declare the default category, as
                    // in the platform resolver.
                    val defaultOnly = (flags and PackageManager.MATCH_DEFAULT_ONLY) != 0
                    val intentLists = ArrayList<Array<FPackage.ServiceIntentInfo>>(services.size)
                    for (service in services) {
                        val intents = service.intents
                        // Services without intent filters can't match an implicit intent, so they
                        // are left out of the candidate lists.
                        if (intents != null && intents.size > 0) {
                            intentLists.add(intents.toTypedArray())
                        }
                    }
                    resolver.queryIntentFromList(i, resolvedType, defaultOnly, intentLists, userId)
                }
            }
            return result!!
        }
        // No component and no locally known package: every registered service filter is a
        // candidate.
        return synchronized(componentResolver.lock) {
            val resolver = componentResolver.serviceResolver
            resolver.flags = flags
            resolver.queryIntent(
                i,
                resolvedType, (flags and PackageManager.MATCH_DEFAULT_ONLY) != 0, userId
            )
        }
    }

    /**
     * Callers are expected to hold installLock, as installPackage does. Any throwable is turned
     * into an error result rather than propagating to the binder caller.
     */
    fun installPackageLocked(localPath: String, installOption: InstallOption, userId: Int): InstallResult {
        val startTime = System.currentTimeMillis()
        val installResult = InstallResult()
        var file: File? = null
        return try {
            if (!userManager.isUserAvailable(userId)) {
                userManager.getUserInfo(userId)
            }
            // Content-uri and asset installs copy the APK to a random UUID file in the temp dir,
            // which the finally block deletes. A plain file path is read in place and never
            // deleted.
            val apkFile = if (installOption.isFlag(8) || installOption.isFlag(16)) {
                File(AppDataPaths.tempDir(), UUID.randomUUID().toString() + ".apk")
            } else {
                File(localPath)
            }
            // Assigned before any copy, so the finally block also removes a partly written temp
            // file when the copy throws.
            file = apkFile
            if (installOption.isFlag(8)) {
                // the path is a content uri
                val input = FCore.context.contentResolver.openInputStream(Uri.parse(localPath))
                    ?: return installResult.installError(FCore.context.getString(R.string.open_error))
                FileUtils.copy(input, apkFile)
            } else if (installOption.isFlag(16)) {
                // the path is an asset name
                FileUtils.copy(FCore.context.assets.open(localPath), apkFile)
            }

            // Modules carrying FLAG_XPOSED are accepted only for userId -4; the error here uses a
            // fresh InstallResult.
            if (installOption.isFlag(InstallOption.FLAG_XPOSED) && userId != -4) {
                return InstallResult().installError("Please install the XP module in XP module management")
            }
            // The host package manager reads the archive first, which gives the package name and
            // label for the ABI message below.
            val packageInfo = FCore.get().packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
                ?: return installResult.installError(FCore.context.getString(R.string.get_package_archive_error))
            if (!AbiUtils.isSupport(apkFile)) {
                var label: String? = packageInfo.packageName
                // If loading the label throws, the bare package name is kept as the label.
                runCatching {
                    label = "${packageInfo.applicationInfo!!.loadLabel(FCore.get().packageManager)}[${packageInfo.packageName}]"
                }
                // On a 64-bit runtime the message says 32-bit is unsupported, otherwise it says
                // 64-bit is unsupported.
                val abiError = if (FCore.is64Bit) {
                    FCore.context.getString(R.string.not_support_32bit)
                } else {
                    FCore.context.getString(R.string.not_support_64bit)
                }
                // trimIndent drops the blank first and last lines and the shared indentation, so
                // the message is "label\nabiError".
                return installResult.installError(
                    packageInfo.packageName,
                    ("\n                        $label\n                        $abiError\n                        ").trimIndent()
                )
            }

            // Parsing and certificate collection share one parser; any throwable from either turns
            // into the parse error below.
            val pkg = try {
                PackageParserCompat.instance.run {
                    val parser = createPackageParser()
                    val pkg = parsePackage(parser, File(apkFile.absolutePath), 0)
                    collectCertificates(parser, pkg, 0)
                    pkg
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                null
            }

            if (pkg == null) {
                return installResult.installError(FCore.context.getString(R.string.parse_apk_error))
            }

            // Set before settings are created, so later error results still name the package.
            installResult.setPackageName(pkg.packageName!!)
            val ps = settingsStore.createPackageSettings(pkg.packageName, pkg, installOption)
            // Running processes of the package for this user are stopped before its installed
            // state changes.
            ProcessManager.get().stopPackage(pkg.packageName, userId)
            // The state store reports failure with a negative code; zero or more counts as
            // installed.
            val installed = PackageStateStore.stateOps.installPackage(ps, userId) >= 0
            if (installed) {
                // The installed flag and its persistence change together under the settings lock,
                // so readers never see one without the other.
                synchronized(packageSettings) {
                    ps.setInstalled(true, userId)
                    ps.save()
                }
                // Reloaded from the store before monitors hear of the install, so their callbacks
                // see the new settings.
                settingsStore.loadPackage(pkg.packageName)
                notifyPackageInstalled(ps.pkg!!.packageName, userId)
                installResult
            } else {
                installResult.installError(FCore.context.getString(R.string.install_error))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            installResult.installError(FCore.context.getString(R.string.install_error))
        } finally {
            // Only the temp copies made for content-uri or asset installs are removed.
            if (file != null && (installOption.isFlag(8) || installOption.isFlag(16))) {
                clearInstallDir(file)
            }
            TAG.logI("install finish: ${System.currentTimeMillis() - startTime}ms")
        }
    }

    /**
     * Deletes a file or directory. For a directory, its children are deleted first unless the
     * directory itself resolves as a symlink, so a link's target is left alone.
     */
    private fun clearInstallDir(file: File) {
        if (file.isDirectory) {
            var isSymlink = false
            try {
                // The parent is canonicalized first, so only the last path element's link status
                // counts. For example, /a/link pointing at /b/dir gives canonical /b/dir, which
                // differs from /a/link, so it counts as a symlink.
                val baseDir: File = if (file.parent == null) file else File(file.parentFile.canonicalFile, file.name)
                isSymlink = baseDir.canonicalFile != baseDir.absoluteFile
            } catch (ignore: Exception) {
            }
            // list() returns null when the directory can't be read; then only the final delete is
            // tried.
            val children = file.list()
            if (!isSymlink && children != null) {
                for (child in children) {
                    FileUtils.delete(File(file, child))
                }
            }
        }
        file.delete()
    }

    /**
     * Puts a copy of the Apache HTTP legacy jar into the runtime's lib dir, taken from the system
     * framework or from a bundled asset.
     */
    fun installLegacyHttpJar() {
        val bootPath = "/system/framework/org.apache.http.legacy.boot.jar"
        val libPath = "/system/framework/org.apache.http.legacy.jar"
        TAG.logI("$bootPath is exist ${File(bootPath).exists()}, size: ${File(bootPath).length()}")
        TAG.logI("$libPath is exist ${File(libPath).exists()}, size: ${File(libPath).length()}")
        val bootFile = File(bootPath)
        val libFile = File(libPath)
        // both system jars missing or too small: fall back to the bundled copy
        if ((if (bootFile.exists()) bootFile.length() else 0L) < 1024L
            && (if (libFile.exists()) libFile.length() else 0L) < 1024L
        ) {
            var zipInputStream: InputStream? = null
            var os: FileOutputStream? = null
            try {
                // The bundled asset is streamed into the lib dir in 1 KB chunks until read returns
                // zero or -1.
                zipInputStream = FCore.context.resources.assets.open("apache")
                os = FileOutputStream(AppDataPaths.libDir())
                val buffer = ByteArray(1024)
                var len: Int
                while ((zipInputStream.read(buffer).also { len = it }) > 0) {
                    os.write(buffer, 0, len)
                }
            } finally {
                // Both streams are closed even when reading or writing throws; the exception still
                // propagates to the caller.
                FileUtils.closeAll(zipInputStream, os)
            }
            return
        }
        // From Android Q on, the non-boot jar is preferred and the boot jar is the fallback; below
        // Q only the boot jar is copied.
        if (BuildCompat.isQ()) {
            if (!FileUtils.exists(libPath)) {
                if (FileUtils.exists(bootPath)) {
                    FileUtils.copyFile(File(bootPath), AppDataPaths.libDir())
                }
            } else {
                FileUtils.copyFile(File(libPath), AppDataPaths.libDir())
            }
        } else {
            if (FileUtils.exists(bootPath)) {
                FileUtils.copyFile(File(bootPath), AppDataPaths.libDir())
            }
        }
    }

    /**
     * Lookup order: packages allowed through that aren't installed here go to the host. Next come
     * the cache, then local settings, then the host app itself, then externally visible non-hidden
     * packages from the host. Otherwise the result is null.
     */
    override fun getApplicationInfo(packageName: String?, flags: Int, userId: Int): ApplicationInfo? {
        if (packageName == null) return null
        if (!userManager.isUserAvailable(userId)) return null
        val installed = isPackageInstalled(packageName, userId)
        // Allowed packages are served by the host only while not installed here; once installed,
        // the local copy takes over.
        return if (PackageVisibilityFilter.instance.isAllowedPackage(userId, packageName) && !installed) {
            try {
                FCore.get().packageManager.getApplicationInfo(packageName, flags)
            } catch (e: Throwable) {
                null
            }
        } else {
            // A hit needs both the package map and the (flags, userId) entry.
            var packageInfos = applicationInfoCache[packageName]
            var info = packageInfos?.get(flags to userId)
            if (packageInfos == null || info == null) {
                val ps = synchronized(packageSettings) { packageSettings[packageName] }
                // The host app without local settings is answered by the host package manager and
                // is not cached.
                if (ps == null && FCore.hostPkg == packageName) {
                    return try {
                        FCore.get().packageManager.getApplicationInfo(packageName, flags)
                    } catch (e: Throwable) {
                        null
                    }
                }
                if (ps != null) {
                    // Built from the parsed package and this user's state; a null result is
                    // returned without caching.
                    info = PackageInfoBuilder.buildApplicationInfo(
                        ps.pkg, flags, ps.getUserState(userId), userId
                    )
                    if (info != null) {
                        // The package map is read again before inserting, so an entry created
                        // since the first read is reused rather than replaced.
                        packageInfos = applicationInfoCache[packageName]
                        if (packageInfos == null) {
                            packageInfos = HashMap()
                            applicationInfoCache[packageName] = packageInfos
                        }
                        packageInfos[flags to userId] = info
                    }
                    return info
                }
                // Externally visible packages go to the host only when they are not hidden root
                // packages.
                if (FCore.get().isVisibleExternalApp(userId, packageName) && !PackageVisibilityFilter.instance
                        .isHiddenRootPackage(userId, packageName)
                ) {
                    return try {
                        FCore.get().packageManager.getApplicationInfo(packageName, flags)
                    } catch (e: Throwable) {
                        null
                    }
                }
                return null
            }
            TAG.logI("getApplicationInfo cache: $info")
            info
        }
    }

    /**
     * Returns the first entry of the service query, or null when it is empty or the user is
     * unavailable.
     */
    override fun resolveIntent(intent: Intent, flags: Int, resolvedType: String?, userId: Int): ResolveInfo? {
        if (!userManager.isUserAvailable(userId)) {
            return null
        }
        val list = queryIntentServicesInternal(intent, resolvedType, flags, userId)
        if (list.isNotEmpty()) {
            return list[0]
        }
        return null
    }

    /**
     * Runs a full activity query, then chooseBestResolveInfo picks one entry or none.
     */
    override fun resolveActivity(intent: Intent, flags: Int, resolvedType: String?, userId: Int): ResolveInfo? {
        if (!userManager.isUserAvailable(userId)) {
            return null
        }
        return chooseBestResolveInfo(queryIntentActivities(intent, flags, resolvedType, userId))
    }

    /**
     * Looks up the provider by authority and builds its info while still holding the resolver
     * lock, with the owner's state for this user.
     */
    override fun resolveContentProvider(authority: String?, flags: Int, userId: Int): ProviderInfo? {
        if (!userManager.isUserAvailable(userId)) return null
        synchronized(componentResolver.lock) {
            val provider = componentResolver.providersByAuthority[authority] ?: return null
            return PackageInfoBuilder.buildProviderInfo(
                provider,
                flags,
                provider.owner.settings.getUserState(userId),
                userId, true
            )
        }
    }

    /**
     * Same path as resolveActivity.
     */
    override fun resolveIntentWithType(intent: Intent, resolvedType: String?, flags: Int, userId: Int): ResolveInfo? {
        if (!userManager.isUserAvailable(userId)) {
            return null
        }
        val resolveInfoList = queryIntentActivities(intent, flags, resolvedType, userId)
        return chooseBestResolveInfo(resolveInfoList)
    }

    /**
     * The MIME type is resolved through the content resolver, which matters for content: data
     * URIs, before the internal service query.
     */
    override fun queryIntentServices(intent: Intent?, flags: Int, userId: Int): List<ResolveInfo> {
        if (intent == null) {
            return emptyList()
        }
        val resolvedType: String? = intent.resolveTypeIfNeeded(FCore.context.contentResolver)
        return queryIntentServicesInternal(intent, resolvedType, flags, userId)
    }

    /**
     * Same lookup order as getApplicationInfo. It first returns null for hidden root packages that
     * are externally visible. It also builds PackageInfo, caching it by (flag, userId).
     */
    override fun getPackageInfo(packageName: String?, flag: Int, userId: Int): PackageInfo? {
        if (!userManager.isUserAvailable(userId)) return null
        if (packageName == null) return null

        if (FCore.get().isVisibleExternalApp(userId, packageName) &&
            PackageVisibilityFilter.instance.isHiddenRootPackage(userId, packageName)
        ) {
            TAG.logI("getPackageInfo $packageName is BlackPackage")
            return null
        }
        val installed = isPackageInstalled(packageName, userId)
        // Only NameNotFoundException is caught on this host path; other exceptions reach the
        // caller.
        return if (PackageVisibilityFilter.instance.isAllowedPackage(userId, packageName) && !installed) {
            try {
                FCore.get().packageManager.getPackageInfo(packageName, flag)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                null
            }
        } else {
            var packageInfos = packageInfoCache[packageName]
            var info = packageInfos?.get(flag to userId)
            if (packageInfos == null || info == null) {
                val ps = synchronized(packageSettings) { packageSettings[packageName] }
                if (ps == null && FCore.hostPkg == packageName) {
                    return try {
                        FCore.get().packageManager.getPackageInfo(packageName, flag)
                    } catch (e: Throwable) {
                        null
                    }
                }
                if (ps != null) {
                    val state = ps.getUserState(userId)
                    val pkg = ps.pkg
                    // A missing parsed package, or a build that throws, gives null, which is not
                    // cached.
                    info = if (pkg != null) {
                        try {
                            PackageInfoBuilder.buildPackageInfo(pkg, flag, 0L, 0L, state, userId)
                        } catch (e: Throwable) {
                            null
                        }
                    } else {
                        null
                    }
                    if (info != null) {
                        packageInfos = packageInfoCache[packageName]
                        if (packageInfos == null) {
                            packageInfos = HashMap()
                            packageInfoCache[packageName] = packageInfos
                        }
                        packageInfos[flag to userId] = info
                    }
                    return info
                }
                if (FCore.get().isVisibleExternalApp(userId, packageName) && !PackageVisibilityFilter.instance
                        .isHiddenRootPackage(userId, packageName)
                ) {
                    return try {
                        FCore.get().packageManager.getPackageInfo(packageName, flag)
                    } catch (e: Throwable) {
                        null
                    }
                }
                return null
            }
            TAG.logI("getPackageInfo cache: $info")
            info
        }
    }

    /**
     * The component is found under the resolver lock and its settings under the map lock; the two
     * locks are never held together here.
     */
    override fun getServiceInfo(component: ComponentName, flags: Int, userId: Int): ServiceInfo? {
        if (!userManager.isUserAvailable(userId)) return null

        val info = synchronized(componentResolver.lock) {
            componentResolver.serviceResolver.components[component]
        }
        if (info != null) {
            val settings = synchronized(packageSettings) {
                // A component whose package has no settings gives null; the return leaves the
                // synchronized block and releases the lock.
                packageSettings[component.packageName] ?: return null
            }
            return PackageInfoBuilder.buildServiceInfo(
                info,
                flags,
                settings.getUserState(userId),
                userId,
                true
            )
        }
        return null
    }

    /**
     * Same lookup as getServiceInfo, against the receiver resolver.
     */
    override fun getReceiverInfo(component: ComponentName, flags: Int, userId: Int): ActivityInfo? {
        if (!userManager.isUserAvailable(userId)) return null

        val info = synchronized(componentResolver.lock) {
            componentResolver.receiverResolver.components[component]
        }
        if (info != null) {
            val settings = synchronized(packageSettings) {
                packageSettings[component.packageName] ?: return null
            }
            return PackageInfoBuilder.buildActivityInfo(
                info,
                flags,
                settings.getUserState(userId),
                userId,
                true
            )
        }
        return null
    }

    /**
     * Same lookup as getServiceInfo, against the activity resolver.
     */
    override fun getActivityInfo(component: ComponentName, flags: Int, userId: Int): ActivityInfo? {
        if (!userManager.isUserAvailable(userId)) return null

        val info = synchronized(componentResolver.lock) {
            componentResolver.activityResolver.components[component]
        }
        if (info != null) {
            val settings = synchronized(packageSettings) {
                packageSettings[component.packageName] ?: return null
            }
            return PackageInfoBuilder.buildActivityInfo(
                info,
                flags,
                settings.getUserState(userId),
                userId,
                true
            )
        }
        return null
    }

    /**
     * Same lookup as getServiceInfo, against the provider resolver.
     */
    override fun getProviderInfo(component: ComponentName, flags: Int, userId: Int): ProviderInfo? {
        if (!userManager.isUserAvailable(userId)) return null

        val info = synchronized(componentResolver.lock) {
            componentResolver.providerResolver.components[component]
        }
        if (info != null) {
            val settings = synchronized(packageSettings) {
                packageSettings[component.packageName] ?: return null
            }
            return PackageInfoBuilder.buildProviderInfo(
                info,
                flags,
                settings.getUserState(userId),
                userId,
                true
            )
        }
        return null
    }

    /**
     * Merges host apps, when the calling package may see external apps, with extra trusted
     * packages and packages installed here, keyed by package name. Hidden root packages are then
     * removed.
     */
    override fun getInstalledApplications(flags: Int, userId: Int): List<ApplicationInfo> {
        Binder.getCallingUid()
        if (!userManager.isUserAvailable(userId)) return emptyList()
        val appList: MutableList<ApplicationInfo> = if (FCore.get()
                .isVisibleExternalApp(userId, ProcessManager.get().currentPackageName)
        ) {
            FCore.get().packageManager.getInstalledApplications(flags)
        } else {
            ArrayList()
        }
        // Trusted packages missing on the host throw and are skipped.
        for (trustedPackage in PackageVisibilityFilter.extraTrustedPackages) {
            try {
                appList.add(FCore.get().packageManager.getApplicationInfo(trustedPackage, flags))
            } catch (ignore: Throwable) {
            }
        }
        // Keyed by name, so a package installed here replaces a host entry of the same name. For
        // example, com.x from the host is overwritten by the local com.x.
        val infos = HashMap<String, ApplicationInfo>()
        var info: ApplicationInfo
        for (i in appList) {
            info = i
            infos[info.packageName] = info
        }
        var pkgSettings: Collection<FPackageSettings>
        // Only the values view is taken under the lock; it is iterated after the lock is released.
        synchronized(packageSettings) { pkgSettings = packageSettings.values }
        for (settings in pkgSettings) {
            info = PackageInfoBuilder.buildApplicationInfo(
                settings.pkg, flags, settings.getUserState(userId), userId
            ) ?: continue
            // Packages installed with the hide option are not added. A host entry of the same
            // name, if present, stays in the result.
            if (!settings.installOption.isHide) infos[info.packageName] = info
        }
        // Removes hidden root packages from the result whatever their source.
        val iterator = infos.values.iterator()
        do {
            if (!iterator.hasNext()) break
            info = iterator.next()
            if (PackageVisibilityFilter.instance.isHiddenRootPackage(userId, info.packageName)) {
                iterator.remove()
            }
        } while (true)
        return infos.values.toList()
    }

    /**
     * Same merge as getInstalledApplications, but local entries come through getPackageInfo, so
     * its cache and host fallbacks apply.
     */
    override fun getInstalledPackages(flags: Int, userId: Int): List<PackageInfo> {
        Binder.getCallingUid()
        if (!userManager.isUserAvailable(userId)) return emptyList()
        val packageInfoList: MutableList<PackageInfo> = if (FCore.get()
                .isVisibleExternalApp(userId, ProcessManager.get().currentPackageName)
        ) {
            FCore.get().packageManager.getInstalledPackages(flags)
        } else {
            ArrayList()
        }
        for (trustedPackage in PackageVisibilityFilter.extraTrustedPackages) {
            try {
                packageInfoList.add(FCore.get().packageManager.getPackageInfo(trustedPackage, flags))
            } catch (ignore: Throwable) {
            }
        }
        val infos = HashMap<String, PackageInfo>()
        var info: PackageInfo?
        for (i in packageInfoList) {
            info = i
            infos[info.packageName] = info
        }
        var pkgSettings: Collection<FPackageSettings>
        synchronized(packageSettings) { pkgSettings = packageSettings.values }
        for (settings in pkgSettings) {
            // Where the visibility filter allows a package that isn't installed here,
            // getPackageInfo returns the host's info instead.
            info = getPackageInfo(settings.pkg!!.packageName, flags, userId)
            if (info != null && !settings.installOption.isHide) infos[info.packageName] = info
        }
        val iterator = infos.values.iterator()
        do {
            if (!iterator.hasNext()) break
            val next = iterator.next()
            if (PackageVisibilityFilter.instance.isHiddenRootPackage(userId, next.packageName)) {
                iterator.remove()
            }
        } while (true)
        return infos.values.toList()
    }

    /**
     * Same three paths as the service query. The package name is read from the original intent
     * before any selector replaces it.
     */
    override fun queryIntentActivities(intent: Intent, flags: Int, resolvedType: String?, userId: Int): List<ResolveInfo> {
        if (!userManager.isUserAvailable(userId)) {
            return emptyList()
        }
        var i = intent
        val pkgName = i.`package`
        var c = i.component
        if (c == null) {
            if (i.selector != null) {
                // all components in the selector must have the same package
                i = i.selector!!
                c = i.component
            }
        }
        if (c != null) {
            val result = ArrayList<ResolveInfo>(1)
            val a = getActivityInfo(c, flags, userId)
            if (a != null) {
                val ri = ResolveInfo()
                ri.activityInfo = a
                result.add(ri)
            }
            return result
        }
        val ps = synchronized(packageSettings) { packageSettings[pkgName] }
        if (ps != null) {
            val pkg = ps.pkg!!
            val activities = pkg.activities
            return synchronized(componentResolver.lock) {
                // The package-scoped query is given the flags directly rather than through the
                // resolver's flags field.
                componentResolver.activityResolver.queryIntentForPackage(
                    i,
                    resolvedType, flags, activities, userId
                )
            }
        }
        return synchronized(componentResolver.lock) {
            val resolver = componentResolver.activityResolver
            resolver.flags = flags
            resolver.queryIntent(
                i,
                resolvedType, (flags and PackageManager.MATCH_DEFAULT_ONLY) != 0, userId
            )
        }
    }

    /**
     * Receiver counterpart of queryIntentActivities. Here the package name is taken after the
     * selector swap.
     */
    override fun queryIntentReceivers(intent: Intent?, flags: Int, resolvedType: String?, userId: Int): List<ResolveInfo> {
        if (intent == null) {
            return emptyList()
        }
        if (!userManager.isUserAvailable(userId)) {
            return emptyList()
        }
        var i: Intent = intent
        var c = i.component
        if (c == null) {
            if (i.selector != null) {
                // all components in the selector must have the same package
                i = i.selector!!
                c = i.component
            }
        }
        if (c != null) {
            val result = ArrayList<ResolveInfo>(1)
            val aInfo = getReceiverInfo(c, flags, userId)
            if (aInfo != null) {
                val ri = ResolveInfo()
                ri.activityInfo = aInfo
                result.add(ri)
            }
            return result
        }
        val pkgName = i.`package`
        val ps = synchronized(packageSettings) { packageSettings[pkgName] }
        if (ps != null) {
            val pkg = ps.pkg!!
            val receivers = pkg.receivers
            return synchronized(componentResolver.lock) {
                componentResolver.receiverResolver.queryIntentForPackage(
                    i,
                    resolvedType, flags, receivers, userId
                )
            }
        }
        return synchronized(componentResolver.lock) {
            val resolver = componentResolver.receiverResolver
            resolver.flags = flags
            resolver.queryIntent(
                i,
                resolvedType, (flags and PackageManager.MATCH_DEFAULT_ONLY) != 0, userId
            )
        }
    }

    /**
     * Collects providers that have an authority and whose process name equals the given one. A
     * null or empty name gives an empty list.
     */
    override fun queryContentProviders(processName: String?, uid: Int, flags: Int, userId: Int): List<ProviderInfo> {
        if (!userManager.isUserAvailable(userId)) return emptyList()
        val providers: MutableList<ProviderInfo> = ArrayList()
        if (processName == null || processName.isEmpty()) {
            return providers
        }
        val found = ArrayList<ProviderInfo>()
        synchronized(componentResolver.lock) {
            val components = componentResolver.providerResolver.components
            // Walks the provider table from the last index to the first, so results come out in
            // reverse table order.
            for (index in components.size - 1 downTo 0) {
                val provider = components.valueAt(index)
                // Providers whose owning package has no settings are skipped.
                val settings = provider.owner.settings ?: continue
                val info = provider.info
                if (info.authority == null) continue
                if (!info.processName.equals(processName)) continue
                val providerInfo = PackageInfoBuilder.buildProviderInfo(
                    provider, flags, settings.getUserState(userId), userId, true
                ) ?: continue
                found.add(providerInfo)
            }
        }
        providers.addAll(found)
        return providers
    }

    /**
     * Returns -1 when the user is unavailable or the package isn't installed for that user.
     */
    override fun getTargetSdkVersion(name: String?, userId: Int): Int {
        if (!userManager.isUserAvailable(userId)) return -1
        if (!isPackageInstalled(name, userId)) return -1
        synchronized(packageSettings) {
            val settings = packageSettings[name]
            val pkg = settings?.pkg
            return if (settings != null && pkg != null) {
                pkg.applicationInfo.targetSdkVersion
            } else {
                // Reached if the settings or parsed package are gone by the time the lock is taken
                // after the install check.
                Build.VERSION_CODES.P
            }
        }
    }

    /**
     * Holds installLock for the whole install, so two installs never overlap.
     */
    override fun installPackage(localPath: String, installOption: InstallOption, userId: Int): InstallResult {
        synchronized(installLock) { return installPackageLocked(localPath, installOption, userId) }
    }

    override fun uninstallPackage(packageName: String, userId: Int) = uninstallPackageAsUser(packageName, userId)

    /**
     * Removes the package for one user, or completely when that user holds its only remaining
     * state.
     */
    fun uninstallPackageAsUser(packageName: String, userId: Int) {
        synchronized(installLock) {
            synchronized(packageSettings) {
                val ps = packageSettings[packageName] ?: return
                // Like install, modules with FLAG_XPOSED are only uninstalled for userId -4; other
                // users return silently.
                if (ps.installOption.isFlag(InstallOption.FLAG_XPOSED) && userId != -4) return
                if (!isPackageInstalled(packageName, userId)) return
                // the last user removes the package completely
                val removeAll = ArrayList(ps.userStates.values).size <= 1
                ProcessManager.get().stopPackage(packageName, userId)
                PackageStateStore.stateOps.uninstallPackage(ps, removeAll, userId)
                if (removeAll) {
                    // Full removal drops the settings entry and unregisters every component of the
                    // package.
                    settingsStore.packages.remove(packageName)
                    componentResolver.removeAllComponents(ps.pkg)
                }
                ps.userStates.remove(userId)
                if (!removeAll) ps.save()
                // Clears both caches for the package and tells monitors, then the removal handler.
                onPackageUninstalled(packageName, removeAll, userId)
                PackageRemovalHandler.instance.onPackageRemoved(packageName, userId)
            }
        }
    }

    /**
     * Removes the package for every user and drops its settings and components, after killing its
     * processes.
     */
    override fun deletePackage(packageName: String) {
        synchronized(installLock) {
            synchronized(packageSettings) {
                val ps = packageSettings[packageName] ?: return
                ProcessManager.get().killPackage(packageName)
                // Modules are uninstalled for every user the user manager knows; other packages
                // only for users that have state.
                if (ps.installOption.isFlag(InstallOption.FLAG_XPOSED)) {
                    val users = UserManagerService.getService().allUsers
                    for (userInfo in users) {
                        val code =
                            PackageStateStore.stateOps.uninstallPackage(ps, true, userInfo.id)
                        // A negative code skips notifying for that user; the settings and
                        // components are still removed afterwards.
                        if (code < 0) continue
                        onPackageUninstalled(packageName, true, userInfo.id)
                    }
                } else {
                    val userIds = ArrayList(ps.userStates.keys)
                    for (id in userIds) {
                        val code = PackageStateStore.stateOps.uninstallPackage(ps, true, id)
                        if (code < 0) continue
                        onPackageUninstalled(packageName, true, id)
                    }
                }
                settingsStore.packages.remove(packageName)
                componentResolver.removeAllComponents(ps.pkg)
            }
        }
    }

    /**
     * Does nothing unless the package is installed for the user. Otherwise it stops the package,
     * removes its notification channels and clears its data.
     */
    override fun clearPackageData(pkg: String?, userId: Int) {
        if (!isPackageInstalled(pkg, userId)) {
            return
        }
        ProcessManager.get().stopPackage(pkg, userId)
        NotificationService.instance.removeChannels(pkg!!, userId)
        val ps = packageSettings[pkg] ?: return
        PackageStateStore.stateOps.clearPackage(ps, userId)
    }

    override fun clearPackageCache(pkg: String?, userId: Int) {
        if (!isPackageInstalled(pkg, userId)) {
            return
        }
        ProcessManager.get().stopPackage(pkg, userId)
        val ps = packageSettings[pkg] ?: return
        // Steps run in order and stop at the first non-zero code; only the cache step is listed.
        val executors = ArrayList<CleanupStep>()
        executors.add(ClearCacheExecutor())
        val option = ps.installOption
        for (executor in executors) {
            val code = executor.execute(ps, option, userId)
            "FPackageInstaller".logI("clearPackageCache: ${executor.javaClass.simpleName} exec: $code")
            if (code != 0) {
                break
            }
        }
    }

    override fun setPackageStopped(pkg: String?, userId: Int) {
        // Marks the package stopped by stopping its processes for the user.
        ProcessManager.get().stopPackage(pkg, userId)
    }

    override fun resetPackages() {
        // Resets by clearing all process records in the process manager.
        ProcessManager.get().clearAll()
    }

    override fun onUserRemoved(userId: Int) {
        // Package names are copied first, because uninstallPackageAsUser can remove entries from
        // the map.
        val packageNames = synchronized(packageSettings) { packageSettings.keys.toTypedArray() }
        for (packageName in packageNames) {
            uninstallPackageAsUser(packageName, userId)
        }
    }

    /**
     * True only when the user is available and the package's state for that user says installed.
     */
    override fun isPackageInstalled(packageName: String?, userId: Int): Boolean {
        if (!userManager.isUserAvailable(userId)) return false
        synchronized(packageSettings) {
            val ps = packageSettings[packageName]
            return if (ps != null) {
                ps.getUserState(userId).installed
            } else false
        }
    }

    /**
     * Lists packages installed for the user, leaving out those installed with the hide option.
     */
    override fun getInstalledPackageList(userId: Int): List<InstalledPackage> {
        if (!userManager.isUserAvailable(userId)) return emptyList()
        synchronized(packageSettings) {
            val installedPackages: MutableList<InstalledPackage> = ArrayList()
            for (settings in packageSettings.values) {
                if (settings.getUserState(userId).installed) {
                    if (!settings.installOption.isHide) {
                        val pkg = InstalledPackage()
                        pkg.setUserId(userId)
                        pkg.setPackageName(settings.pkg!!.packageName)
                        installedPackages.add(pkg)
                    }
                }
            }
            return installedPackages
        }
    }

    /**
     * Matches the uid against each installed package's appId. When nothing matches, it falls back
     * to the package of the calling process's record, if any.
     */
    override fun getPackagesForUid(uid: Int, userId: Int): Array<String?> {
        if (!userManager.isUserAvailable(userId)) return arrayOf()
        val settings: Collection<FPackageSettings>
        synchronized(packageSettings) { settings = packageSettings.values }
        val packageNames: MutableList<String?> = ArrayList()
        for (setting in settings) {
            val pkg = setting.pkg!!
            val packageName = pkg.packageName
            if (!setting.getUserState(userId).installed) {
                continue
            }
            if (getAppId(packageName) == uid) {
                packageNames.add(packageName)
            }
        }
        if (packageNames.isEmpty()) {
            val pr = ProcessManager.get().getProcessRecord(Binder.getCallingPid())
            if (null != pr) {
                packageNames.add(pr.packageName)
            }
        }
        return packageNames.toTypedArray()
    }

    /**
     * Returns -1 for an unknown package; this read does not take the settings lock.
     */
    override fun getAppId(packageName: String?): Int {
        val ps = packageSettings[packageName]
        return ps?.appId ?: -1
    }

    /**
     * With virtual uids the appId is returned. Otherwise the current process's own package gets
     * the host uid and other packages their appId; -1 if the package isn't installed for the user.
     */
    override fun getUidForPackage(packageName: String, userId: Int): Int {
        synchronized(packageSettings) {
            val ps = packageSettings[packageName] ?: return -1
            if (ps.getUserState(userId).installed) {
                return if (FCore.get().isVirtualUid()) {
                    getAppId(packageName)
                } else {
                    if (packageName == ProcessManager.get().currentPackageName) FCore.hostUid else getAppId(
                        packageName
                    )
                }
            }
            return -1
        }
    }

    /** Blocked (InstallOption flag 2, for every user) packages are answered by this service in client caches. */
    override fun setPackageBlocked(packageName: String, blocked: Boolean, userId: Int) {
        // The new flag stays in memory even if saving fails; the package is reloaded only after a
        // successful save.
        val ps = synchronized(packageSettings) { packageSettings[packageName] } ?: return
        ps.installOption.setFlag(InstallOption.FLAG_BLOCKED, blocked)
        if (ps.save()) settingsStore.loadPackage(packageName)
    }

    /**
     * Drops whole cache entries for the package, so every flags and user combination is
     * invalidated, not just this user's.
     */
    fun onPackageUninstalled(packageName: String, removed: Boolean, userId: Int) {
        applicationInfoCache.remove(packageName)
        packageInfoCache.remove(packageName)
        NotificationService.instance.removeChannels(packageName, userId)
        monitors.forEach {
            it.onUninstalled(packageName, removed, userId)
        }
        TAG.logI("onPackageUninstalled: $packageName, userId: $userId")
    }

    /**
     * Null names are ignored; otherwise the store reloads that one package.
     */
    override fun reloadPackage(app: String?) {
        if (app == null) {
            return
        }
        settingsStore.loadPackage(app)
    }

    /**
     * Called after settings are saved and reloaded, so monitors see the installed state.
     */
    fun notifyPackageInstalled(packageName: String, userId: Int) {
        monitors.forEach {
            it.onInstalled(packageName, userId)
        }
        TAG.logI("onPackageInstalled: $packageName, userId: $userId")
    }

    /**
     * Unlocked read of the settings map.
     */
    override fun getPackageSettings(app: String?): FPackageSettings? {
        return packageSettings[app]
    }

    /**
     * Replaces a package's registered components. Old components are removed first, so filters
     * from the previous version don't remain. Then activities and receivers, whose process name
     * defaults to the app's, are added with services and providers.
     */
    override fun registerPackage(pkg: FPackage?) {
        if (pkg == null) return
        val settings = packageSettings[pkg.packageName]
        val oldPkg: FPackage? = settings?.pkg
        if (settings != null && oldPkg != null) {
            synchronized(componentResolver.lock) {
                componentResolver.removeAllComponentsLocked(oldPkg)
            }
        }
        val newIntents = ArrayList<FPackage.ActivityIntentInfo>()
        synchronized(componentResolver.lock) {
            for (i in 0 until pkg.activities.size) {
                val a = pkg.activities[i]
                val pai = a.info
                pai.processName = processNameOrDefault(pkg.applicationInfo.processName, pai.processName)
                ComponentResolver.ActivityIntentResolver.addActivity(
                    componentResolver.activityResolver, a, "activity", newIntents
                )
            }
            componentResolver.addServicesLocked(pkg)
            componentResolver.addProvidersLocked(pkg)
            for (i in 0 until pkg.receivers.size) {
                val r = pkg.receivers[i]
                val pai = r.info
                pai.processName = processNameOrDefault(pkg.applicationInfo.processName, pai.processName)
                ComponentResolver.ActivityIntentResolver.addActivity(
                    componentResolver.receiverResolver, r, "receiver", null
                )
            }
        }

        // Both caches are keyed by package, then by flags and user. Dropping the whole package entry
        // here keeps stale results from surviving a re-registration.
        applicationInfoCache.remove(pkg.packageName)
        packageInfoCache.remove(pkg.packageName)
        // The calling identity is cleared so the notify call runs as this process; the finally
        // block restores it even when the call throws.
        val identity = Binder.clearCallingIdentity()
        try {
            // Client instances listening in systemStarted reload this package when they receive
            // this notice.
            SystemMonitorManager.getService().notifyMonitors("package_manager", pkg.packageName)
        } finally {
            Binder.restoreCallingIdentity(identity)
        }
    }

    override fun isInitialized(): Boolean {
        return systemStartedFlag.get()
    }

    /**
     * False for unknown packages; otherwise reports FLAG_BLOCKED from the install option.
     */
    override fun isPackageBlocked(packageName: String?): Boolean {
        val ps: FPackageSettings = packageSettings[packageName] ?: return false
        return ps.installOption.isFlag(InstallOption.FLAG_BLOCKED)
    }

    /**
     * Settings are loaded before the receiver is registered, so broadcasts can check known
     * packages.
     */
    override fun systemReady() {
        settingsStore.loadPackages()
        if (FCore.isServer) {
            val pkgFilter = IntentFilter()
            pkgFilter.addAction(Intent.ACTION_PACKAGE_ADDED)
            pkgFilter.addAction(Intent.ACTION_PACKAGE_REMOVED)
            pkgFilter.addDataScheme("package")
            FCore.context.registerReceiver(packageReceiver, pkgFilter)

            installLegacyHttpJar()
        }
        installLegacyHttpJar()
    }

    /**
     * In client mode, a monitor reloads a package whenever a "package_manager" notice names it.
     */
    override fun systemStarted() {
        systemStartedFlag.set(true)
        if (FCore.isClient) {
            SystemMonitorManager.getService().registerMonitor(object : ISystemMonitor.Stub() {
                override fun onNotify(service: String, message: String) {
                    TAG.logI("onDataChanged，service: $service， message: $message")
                    if (service == "package_manager") {
                        reloadPackage(message)
                    }
                }
            })
        }
    }

    /**
     * One entry returns it. With two or more, the first is returned unless the first two tie on
     * priority, preferred order and default flag, which gives null. For example, priorities 0 and
     * 0 with equal order and default give null; priorities 1 and 0 give the first.
     */
    fun chooseBestResolveInfo(list: List<ResolveInfo?>?): ResolveInfo? {
        if (list != null) {
            val size = list.size
            if (size == 1) {
                return list[0]
            } else if (size > 1) {
                val r0: ResolveInfo? = list[0]
                val r1: ResolveInfo? = list[1]
                if (r0?.priority == r1?.priority && r0?.preferredOrder == r1?.preferredOrder &&
                    r0?.isDefault == r1?.isDefault
                ) {
                    return null
                } else {
                    return list[0]
                }
            }
        }
        return null
    }
}
