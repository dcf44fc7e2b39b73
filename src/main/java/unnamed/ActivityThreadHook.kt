/*
 * Implements the IFActivityThread binder for a virtual app's process, running the app's services,
 * providers and receivers on the main thread, instantiated from per-APK PathClassLoaders. Services
 * live in ActivityThread's own mServices table under the token the server passes, so start, bind,
 * unbind and stop calls for one token reach one instance; boundBinders keeps each onBind result
 * for peekService and isBound. Providers are made once per authority, and installProviders also
 * registers them in ActivityThread's provider table. Calls from other threads block on a
 * FutureTask until the main thread has run them.
 */
package unnamed

import android.app.ActivityManager
import android.app.ActivityThread
import android.app.ContentProviderHolder
import android.app.IApplicationThread
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.ContentProviderNative
import android.content.ContentResolver
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.ComponentInfo
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.IBinder
import android.os.Process
import com.zenvolix.lib.FCore
import com.zenvolix.lib.common.AppConfig
import com.zenvolix.lib.common.am.ReceiverData
import dalvik.system.PathClassLoader
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

/**
 * A virtual app's process as the system side reaches it: the IFActivityThread binder it answers
 * "_init_" with (ProxyContentProvider). The app's services, providers and receivers run here, made
 * from their classes through the app's class loader; prepare and release are not written (they
 * fail with UnsupportedOperationException).
 */
object ActivityThreadHook : IFActivityThread.Stub() {

    @JvmStatic
    val instance: ActivityThreadHook
        get() = this

    /** The binder handed to the system side. */
    @JvmStatic
    val appThreadInstance: IBinder
        get() = this

    @JvmStatic
    fun setAppConfig(config: AppConfig) {
        // Written once the process receives its config; ActivityThreadHolder's readers depend on
        // it.
        ActivityThreadHolder.mAppConfig = config
    }

    @JvmStatic
    fun hasAppConfig(): Boolean = ActivityThreadHolder.mAppConfig != null

    /** This process's IApplicationThread binder. */
    val appThread: IBinder?
        @JvmName("appThread") get() = getAppThread()

    /**
     * Reached by reflection; null before this process's ActivityThread exists.
     */
    private fun applicationThread(): IApplicationThread? = ActivityThreadHelper.currentActivityThread?.let {
        ActivityThread::class.java.getMethod("getApplicationThread").invoke(it) as IApplicationThread
    }

    override fun getAppThread(): IBinder? = applicationThread()?.asBinder()

    override fun setProcessState(processState: Int) {
        applicationThread()?.setProcessState(processState)
    }

    /** The file a file or content Uri of this process stands for, or null. */
    override fun getPathForUri(uri: Uri?): String? = when (uri?.scheme) {
        // A file Uri's path is returned as it is.
        ContentResolver.SCHEME_FILE -> uri.path
        // For content Uris the resolver is asked for the _data column; no row, no such column, or
        // a failing query gives null.
        ContentResolver.SCHEME_CONTENT -> runCatching {
            FCore.getContext().contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use {
                // Only the first row is read.
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull()
        else -> null
    }

    private fun notHere(): Nothing =
        throw UnsupportedOperationException("virtual app components do not run in this process yet")

    override fun prepare() = notHere()
    override fun release() = notHere()

    /** The app's providers this process made, by authority. */
    private val providers = HashMap<String?, ContentProvider>()

    /** Creates the app's provider [providerInfo] here (once) and answers its binder. */
    override fun attachProvider(providerInfo: ProviderInfo?): IBinder? = onMainThread {
        // A null info throws inside the task, and onMainThread rethrows that to the caller.
        val info = providerInfo!!
        val provider = synchronized(providers) {
            // One provider per authority: a second attach reuses it, and attachInfo is not called
            // again.
            providers.getOrPut(info.authority) {
                newInstance<ContentProvider>(info).apply { attachInfo(ActivityThread.currentApplication(), info) }
            }
        }
        // The binder of the provider's own transport.
        provider.iContentProvider.asBinder()
    }

    /**
     * Creates the app's providers that run in the process of [config] and holds them in
     * ActivityThread's provider table under this process's user, where the app's own resolver finds
     * them (ActivityThread.acquireProvider) without asking the activity manager.
     */
    fun installProviders(config: AppConfig) {
        // installProvider is private, so it is looked up by its exact parameter list on each call
        // and opened with setAccessible.
        val install = ActivityThread::class.java.getDeclaredMethod(
            "installProvider", Context::class.java, ContentProviderHolder::class.java, ProviderInfo::class.java,
            Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType
        ).apply { isAccessible = true }
        // Each provider runs in its own runCatching: a failure is logged and the remaining
        // providers are still installed.
        for (info in PackageManagerService.get().queryContentProviders(config.processName, config.uid, 0, config.userId)) runCatching {
            // Copies are made, so the ProviderInfo and ApplicationInfo from the package service
            // stay unchanged while the copy carries this process's real uid.
            val held = ProviderInfo(info).apply { applicationInfo = ApplicationInfo(applicationInfo).apply { uid = Process.myUid() } }
            val holder = ContentProviderHolder(held).apply {
                // attachProvider creates or reuses the provider, and its binder is wrapped as an
                // IContentProvider.
                provider = ContentProviderNative.asInterface(attachProvider(info))
                noReleaseNeeded = true
            }
            install.invoke(ActivityThreadHelper.currentActivityThread, ActivityThread.currentApplication(), holder, held, false, true, true)
        }.onFailure { LogUtils.e("ActivityThreadHook", "provider ${info.name} not installed", it) }
    }

    /** Runs the app's receiver on the broadcast, on the main thread. */
    override fun scheduleReceiver(receiverData: ReceiverData?) = onMainThread {
        // A null receiverData or activityInfo throws, and the error reaches the caller through
        // onMainThread.
        val info = receiverData!!.activityInfo!!
        // A new receiver instance is made for each broadcast and is given the application as its
        // context.
        newInstance<BroadcastReceiver>(info).onReceive(ActivityThread.currentApplication(), receiverData.intent)
    }

    /** Creates the service the (explicit) intent names when it is not running and starts it. */
    override fun startService(token: IBinder?, startIntent: Intent?, startId: Int, flags: Int): Int = onMainThread {
        // running checks the token first, so the intent's component is resolved, and must be
        // present, only for the first start.
        running(token) { serviceInfo(startIntent!!) }.onStartCommand(startIntent, flags, startId)
    }

    /**
     * The user comes from this process's config; !! throws when the package service returns no
     * info.
     */
    private fun serviceInfo(intent: Intent): ServiceInfo =
        PackageManagerService.get().getServiceInfo(intent.component!!, 0, ActivityThreadHolder.getAccessor().getUserId())!!

    /** Destroys the started service under [token]. */
    override fun stopService(token: IBinder?) = onMainThread {
        // The stored binder is dropped first, so isBound and peekService answer false from then
        // on.
        synchronized(boundBinders) { boundBinders.remove(token) }
        services().remove(token)?.onDestroy()
        // Returns Unit explicitly to match the void binder method through the generic
        // onMainThread.
        Unit
    }

    /** Class loaders of the app's APK, by its path. */
    private val classLoaders = HashMap<String, ClassLoader>()

    /** What each bound service's onBind answered, by the token it was bound under. */
    private val boundBinders = HashMap<IBinder?, IBinder?>()

    /** The services this process runs, by token: ActivityThread's own table (onConfigurationChanged reads it). */
    @Suppress("UNCHECKED_CAST")
    private fun services() = FActivityThread.currentActivityThreadProxy.mServices() as MutableMap<IBinder?, Service>

    /** The app's component [info], made from its class through the class loader of the app's APK. */
    private fun <T> newInstance(info: ComponentInfo): T {
        val app = info.applicationInfo
        val loader = synchronized(classLoaders) {
            // Cached by sourceDir, so all components of one APK share classes and statics; the
            // parent is this class's own loader.
            classLoaders.getOrPut(app.sourceDir) { PathClassLoader(app.sourceDir, app.nativeLibraryDir, javaClass.classLoader) }
        }
        // A public no-argument constructor is required; the cast is unchecked, so a wrong type
        // fails where the caller uses the result.
        @Suppress("UNCHECKED_CAST")
        return loader.loadClass(info.name).getDeclaredConstructor().newInstance() as T
    }

    /** The service running under [token], or the app's service [info] made, attached and created there. */
    private fun running(token: IBinder?, info: () -> ServiceInfo): Service = services()[token] ?: info().let {
        val service = newInstance<Service>(it)
        val application = ActivityThread.currentApplication()
        // attach gives the service the application as its context, the thread, its class name, the
        // token, and the system's activity manager.
        service.attach(application, ActivityThreadHelper.currentActivityThread, it.name, token, application, ActivityManager.getService())
        // onCreate runs before the service is stored, so a throwing onCreate leaves no entry
        // behind.
        service.onCreate()
        // Stored in ActivityThread's table under the token; that is how later start, bind, unbind
        // and stop calls find it.
        services()[token] = service
        service
    }

    /** Creates the service under [token] when it is not running yet and binds it; peekService answers its binder. */
    override fun bindService(token: IBinder?, serviceInfo: ServiceInfo?, bindIntent: Intent?): Boolean = onMainThread {
        // onBind runs on every bind, even when the service is already bound, and its result
        // replaces the stored one.
        val binder = running(token) { serviceInfo!! }.onBind(bindIntent)
        synchronized(boundBinders) { boundBinders[token] = binder }
        true
    }

    /**
     * Not run on the main thread; null when nothing is bound under the token.
     */
    override fun peekService(token: IBinder?, bindIntent: Intent?): IBinder? = synchronized(boundBinders) { boundBinders[token] }

    /** Unbinds and destroys the service under [token]. */
    override fun unbindService(token: IBinder?, bindIntent: Intent?) = onMainThread {
        synchronized(boundBinders) { boundBinders.remove(token) }
        // onUnbind and onDestroy run only when a service exists under the token.
        services().remove(token)?.run {
            onUnbind(bindIntent)
            onDestroy()
        }
        Unit
    }

    /** Runs [block] on the main thread, where Android runs a service's life cycle, and waits for it. */
    private fun <T> onMainThread(block: () -> T): T {
        // Already on the main thread, so the block runs directly; posting it and then waiting
        // would deadlock.
        if (Thread.currentThread() == MainThreadHelper.mainThread) return block()
        val task = FutureTask(block)
        MainThreadHelper.mainHandler.post(task)
        return try {
            // Blocks the calling binder thread until the main thread has run the task.
            task.get()
        } catch (e: ExecutionException) {
            // The block's own exception is rethrown, not the ExecutionException that wraps it.
            throw e.cause ?: e
        }
    }

    /**
     * True once bound, even when onBind answered null, because the key is stored anyway.
     */
    override fun isBound(token: IBinder?, bindIntent: Intent?): Boolean = synchronized(boundBinders) { token in boundBinders }
}
