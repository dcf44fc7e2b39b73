/*
 * Plays the system around a virtual app's process in tests. launchStub delivers a launch
 * transaction for a stub intent to this process's ActivityThread and runs the main looper until
 * the activity exists. AppApk and SandboxPm are shadows that let the platform's LoadedApk and
 * package manager run under Robolectric. AppProcess registers recording system services, starts a
 * virtual process and then runs the service hook, so that swapped can fetch the app-facing
 * proxies. The recorders must be registered before the hook runs, so that the hook wraps them.
 */
package unnamed.activities

import android.app.ActivityClient
import android.app.IActivityClientController
import android.app.IActivityManager
import android.app.IActivityTaskManager
import android.app.ActivityThread
import android.app.IApplicationThread
import android.app.servertransaction.ClientTransaction
import android.app.servertransaction.LaunchActivityItem
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.window.ActivityWindowInfo
import com.zenvolix.lib.FCore
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowLoadedApk
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowServiceManager
import unnamed.FieldAccessor
import unnamed.ProcessManager
import unnamed.ProxyBinder
import unnamed.ServiceHook
import java.lang.reflect.Proxy


/** What the system does with a stub activity it was asked to start: it launches it in the app's process. */
fun launchStub(stub: Intent, token: IBinder) {
    // The stub's activity info comes from the engine's package manager, using the stub component
    // as its key.
    val info = FCore.get().packageManager.getActivityInfo(stub.component!!, 0)
    val config = Configuration(FCore.getContext().resources.configuration)
    val item = LaunchActivityItem.obtain(
        token, stub, 0, info, config, Configuration(), 0, null, null, 0, null, null, null, null, null, true,
        null, Binder(), null, Binder(), false, Binder(), Binder(), ActivityWindowInfo()
    )
    val at = ActivityThread.currentActivityThread()
    // The application thread is read by reflection and receives the transaction the way a system
    // call would deliver it.
    val thread = at.javaClass.getMethod("getApplicationThread").invoke(at) as IApplicationThread
    thread.scheduleTransaction(ClientTransaction.obtain(thread).apply { addTransactionItem(item) })
    // Runs the queued transaction now, so the activity is created before the caller looks for it.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The system's side of loading a virtual app's APK under Robolectric: its class loader is the
 * class path (ShadowLoadedApk's), and the system's package manager answers for it.
 */
@Implements(className = "android.app.LoadedApk", isInAndroidSdk = false)
class AppApk : ShadowLoadedApk() {
    @RealObject
    lateinit var real: Any

    @ForType(className = "android.app.LoadedApk")
    interface Direct_ {
        @Direct
        fun initializeJavaContextClassLoader()
    }

    @Implementation
    protected fun initializeJavaContextClassLoader() {
        // Direct_ calls the real method past this shadow, and runCatching drops any failure it
        // throws.
        runCatching { reflector(Direct_::class.java, real).initializeJavaContextClassLoader() }
    }
}

@Implements(value = android.app.ApplicationPackageManager::class, isInAndroidSdk = false)
class SandboxPm : ShadowApplicationPackageManager() {
    /**
     * Gives a fixed name, so calls that ask for the sandbox package get an answer.
     */
    @Implementation
    fun getSdkSandboxPackageName(): String = "com.android.sdksandbox"
}

/**
 * A virtual app's process in a test: the system's activity services record what reaches them
 * ([calls]; [answers] by method name), the app's process is started in a slot, its binder calls
 * come from [pid], and its system services are swapped as "_init_" swaps them.
 */
class AppProcess(pkg: String, pid: Int = 1000) {
    /**
     * Each entry is a method name and its arguments; the arguments are null for a call that takes
     * none.
     */
    val calls = ArrayList<Pair<String, Array<Any?>?>>()
    val answers = HashMap<String, (Array<Any?>?) -> Any?>()

    init {
        // Empties the hook's set of already-swapped names, so that setup below swaps these new
        // recorders again.
        FieldAccessor.of(ServiceHook.get()).field("swapped").get<MutableSet<String>>().clear()
        ActivityClient.setActivityClientController(recorder(IActivityClientController::class.java))
        ShadowServiceManager.addBinderService("activity_task", IActivityTaskManager::class.java, recorder(IActivityTaskManager::class.java))
        ShadowServiceManager.addBinderService("activity", IActivityManager::class.java, recorder(IActivityManager::class.java))
        // The slot's pid is set to the chosen one, and binder calls then come from that pid, so
        // the hooks treat them as this app's calls.
        ProcessManager.get().startProcess(pkg, pkg, 10000, 0, 0)!!.pid = pid
        ShadowBinder.setCallingPid(pid)
        ServiceHook.get().setup()
    }

    /** A system service that records its calls. */
    fun <T> recorder(cls: Class<T>): T {
        val binder = Binder()
        // asBinder returns the backing binder and is not recorded. Any other call is recorded and
        // answered from answers. Without an answer it returns 0 for an int, true for a boolean and
        // null otherwise, because a null cannot stand in for a primitive return.
        val proxy = Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { _, m, a ->
            if (m.name == "asBinder") return@newProxyInstance binder
            calls += m.name to a
            answers[m.name]?.invoke(a) ?: when (m.returnType) {
                Int::class.javaPrimitiveType -> 0
                Boolean::class.javaPrimitiveType -> true
                else -> null
            }
        }
        // After this, the binder's local interface lookup returns the proxy.
        binder.attachInterface(proxy as IInterface, cls.name)
        return cls.cast(proxy)
    }

    /** The app's side of the swapped service [name]: its calls go through the hooks. */
    @Suppress("UNCHECKED_CAST")
    fun <T> swapped(name: String): T =
        (FieldAccessor.on(Class.forName("android.os.ServiceManager")).field("sCache").get<Map<String, IBinder>>()[name] as ProxyBinder).interfaceProxy as T
}
