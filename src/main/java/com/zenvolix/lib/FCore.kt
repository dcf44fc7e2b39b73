/*
 * Holds the host's process-wide identity and the engine's entry points. startUp records the
 * Context, package, uid and process role in companion fields, and every later call reads them.
 * Package queries go straight to PackageManagerService. getService returns a binder from the local
 * registry in the server and through a provider call elsewhere. Launches, preloads and service
 * start run off the main thread through LogUtils.doAsync. startUp must run first, because context
 * and hostPkg are lateinit and throw when read before it.
 */
package com.zenvolix.lib

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import com.tencent.mmkv.MMKV
import com.zenvolix.lib.client.SplashActivity
import com.zenvolix.lib.system.FSystemProvider
import unnamed.CrashFileUtils
import unnamed.CrashLogger
import unnamed.LaunchCounter
import unnamed.LogUtils
import unnamed.PackageManagerService
import unnamed.ServiceRegistry
import unnamed.SystemConfig
import unnamed.SystemServiceStarter
import java.io.File

/**
 * The engine as the host app sees it. The host's Application calls [startUp] with its Context from
 * attachBaseContext, before Android creates the library's providers.
 */
class FCore private constructor() {

    /**
     * Reads the companion field, so it throws until startUp has run.
     */
    val context: Context get() = Companion.context

    val packageManager: PackageManager get() = context.packageManager

    val hostPackageName: String get() = hostPkg

    /** Library version; keys the folder of the generated stub classes. */
    val version = "0.1"

    /**
     * A handler on the main thread, created together with the singleton.
     */
    @JvmField
    val mHandler = Handler(Looper.getMainLooper())

    /**
     * Takes the host's identity and tells which process this is: the server runs FSystemProvider
     * (the host's main process), a client is a virtual app's `:scN` slot.
     */
    fun startUp(base: Context) {
        // Keeps the application context when there is one, so the stored reference outlives base;
        // otherwise keeps base.
        Companion.context = base.applicationContext ?: base
        hostPkg = base.packageName
        hostUid = Process.myUid()
        hostUserId = UserHandle.myUserId()
        is64Bit = Process.is64Bit()
        // An unknown process name counts as the main process, so that process becomes the server.
        // For host com.h: com.h is the server, com.h:sc3 is a client, and com.h:other is neither.
        val processName = Application.getProcessName() ?: hostPkg
        isServer = processName == hostPkg
        isClient = processName.startsWith("$hostPkg:sc")
        // MMKV must be initialized before any of its instances is opened. This runs in every
        // process, server or not.
        MMKV.initialize(Companion.context)
        if (CrashFileUtils.enabled) CrashLogger.install(File(base.cacheDir, "crash").path, File(base.filesDir, "crash").path)
        // Only the server starts the virtual system services, and it does so off the main thread.
        if (isServer) LogUtils.doAsync(this, null, StartServicesAction)
        if (isServer && SystemConfig.preloadApplication) {
            // Preloads the most-launched (package, user) pairs, up to the configured count, each
            // in its own async task. The package name is also passed as the process name.
            LaunchCounter.topLaunches(SystemConfig.preloadApplicationCount).forEach { (pkg, userId) ->
                LogUtils.doAsync(this, null, PreloadAction(pkg, pkg, userId, null, this))
            }
        }
    }

    /**
     * Starts the package's launcher activity for userId after a short delay, off the main thread,
     * with its starting window (SplashActivity) shown meanwhile; false when the package has no
     * launcher activity in the space.
     */
    fun launchApk(packageName: String, userId: Int): Boolean {
        // Resolved through the virtual package manager rather than Android's, so only packages
        // installed in the space match.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName)
        val info = resolveActivity(intent, 0, null, userId)?.activityInfo ?: return false
        // Makes the intent explicit. The package is cleared because the component already names
        // it.
        intent.setClassName(info.packageName, info.name).setPackage(null)
        // The launch is counted before the start; these counts feed the preload ranking in
        // startUp.
        LaunchCounter.recordLaunch(packageName, userId)
        SplashActivity.start(context, intent, packageName, userId)
        LogUtils.doAsync(this, null, LaunchIntentAction(intent, userId))
        return true
    }

    fun getPackageInfo(packageName: String, flags: Int, userId: Int): PackageInfo? =
        PackageManagerService.get().getPackageInfo(packageName, flags, userId)

    fun resolveActivity(intent: Intent, flags: Int, resolvedType: String?, userId: Int): ResolveInfo? =
        PackageManagerService.get().resolveActivity(intent, flags, resolvedType, userId)

    fun allowSystemInteraction(userId: Int, packageName: String?, processName: String?): Boolean =
        SystemConfig.allowSystemInteraction

    /**
     * The binder the system side registered under name: in the server process from the registry,
     * elsewhere through FSystemProvider; null when nothing is registered under it.
     */
    fun getService(name: String): IBinder? {
        if (isServer) {
            // In the server, startServices is called on every lookup before the registry is read.
            SystemServiceStarter.instance.startServices()
            return ServiceRegistry.services[name]
        }
        // Other processes send the name under fv_service, and the reply bundle carries the binder
        // under the same key.
        val extras = Bundle().apply { putString("fv_service", name) }
        return FSystemProvider.caller.callProvider("fv_service", extras)?.getBinder("fv_service")
    }

    fun isVirtualUid(): Boolean = SystemConfig.virtualUid

    fun isVisibleExternalApp(userId: Int, packageName: String?): Boolean = SystemConfig.visitExternalApp

    fun isEnableLauncherView(): Boolean = SystemConfig.enableLauncherView

    /** Virtual apps hand the host's package name to the system (SystemConfig.overrideOpPackageName). */
    val isSamePkg: Boolean get() = SystemConfig.overrideOpPackageName

    /** Put before a virtual app's task label so Recents tells the spaces apart; none for the first space. */
    fun getSpaceTaskDescriptionPrefix(userId: Int, packageName: String?, extra: Any?): String =
        if (userId == 0) "" else "[$userId] "

    /** After a switch that virtual apps read at start: ends their processes so they start anew. */
    fun restartCoreSystem() {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Ends only processes whose name starts with host:sc, so the host's main process is never
        // killed. A null process list does nothing.
        am.runningAppProcesses?.filter { it.processName.startsWith("$hostPkg:sc") }
            ?.forEach { Process.killProcess(it.pid) }
    }

    @SuppressLint("StaticFieldLeak")
    companion object {
        /**
         * The single instance, created together with the companion.
         */
        private val core = FCore()

        @JvmStatic
        fun get(): FCore = core

        /**
         * Renames the generated getter so it does not clash with getContext below.
         */
        @get:JvmName("context")
        lateinit var context: Context
            private set

        fun getContext(): Context = context

        /**
         * Set only by startUp; reading it before then throws.
         */
        lateinit var hostPkg: String
            private set

        @JvmField
        var hostUid = 0

        @JvmField
        var hostUserId = 0

        @JvmField
        var is64Bit = true

        /**
         * isServer and isClient are both false in a host process that is neither the main process
         * nor a :sc slot.
         */
        @JvmField
        var isServer = false

        @JvmField
        var isClient = false

        @JvmStatic
        fun getHostUid(): Int = hostUid

        @JvmStatic
        fun isServer(): Boolean = isServer

        @JvmStatic
        fun isClient(): Boolean = isClient

        /**
         * True when the host app itself is built debuggable.
         */
        @JvmStatic
        fun isDebug(): Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }
}
