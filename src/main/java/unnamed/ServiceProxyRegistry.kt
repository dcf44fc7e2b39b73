/*
 * Creates each hook class once, indexes those with @ProxyTarget by interface name, and answers
 * which hooks apply to a descriptor. isHooked decides whether a binder is swapped at all: every
 * public method of the interface class is offered to each candidate's shouldHook.
 */
package unnamed

import android.os.IBinder
import com.zenvolix.lib.system.proxy.FIAccountManager
import com.zenvolix.lib.system.proxy.FIActivityClientController
import com.zenvolix.lib.system.proxy.FIActivityManager
import com.zenvolix.lib.system.proxy.FIActivityTaskManager
import com.zenvolix.lib.system.proxy.FIAppOpsService
import com.zenvolix.lib.system.proxy.FIAutoFillManager
import com.zenvolix.lib.system.proxy.FIBluetoothManager
import com.zenvolix.lib.system.proxy.FILocationManager
import com.zenvolix.lib.system.proxy.FIJobScheduler
import com.zenvolix.lib.system.proxy.FINotificationManager
import com.zenvolix.lib.system.proxy.FIPackageInstaller

/**
 * Every hook class, one line each. A class with @ProxyTarget answers the calls of that interface;
 * one without (BinderHookRules) answers the calls of any interface its shouldHook accepts.
 */
object ServiceProxyRegistry {
    /**
     * Each class here needs a no-argument constructor, and a hook that is not listed here is never
     * created.
     */
    private val hookClasses: List<Class<out ServiceProxy>> = listOf(
        FIAccountManager::class.java,
        FIActivityManager::class.java,
        FIActivityTaskManager::class.java,
        FIActivityClientController::class.java,
        FIAppOpsService::class.java,
        FIBluetoothManager::class.java,
        FIAutoFillManager::class.java,
        FILocationManager::class.java,
        FIPackageInstaller::class.java,
        FINotificationManager::class.java,
        FIJobScheduler::class.java,
        BinderHookRules::class.java,
    )

    /**
     * Lazy, so no hook object exists until the first find or isHooked call.
     */
    private val hooks: List<ServiceProxy> by lazy { hookClasses.map { it.getDeclaredConstructor().newInstance() } }

    private val byInterface: Map<String, ServiceProxy> by lazy {
        // If two hooks name the same interface, toMap keeps only the later one.
        hooks.mapNotNull { h -> h.javaClass.getAnnotation(ProxyTarget::class.java)?.let { it.value to h } }.toMap()
    }

    /** The hooks that may answer a call on [descriptor]: its own ServiceProxy first, then the general ones. */
    fun find(descriptor: String?): List<ServiceProxy> =
        listOfNotNull(byInterface[descriptor]) + hooks.filter { it.javaClass.getAnnotation(ProxyTarget::class.java) == null }

    /** Whether some hook answers a method of interface [descriptor], i.e. its binder is worth wrapping. */
    fun isHooked(descriptor: String?): Boolean {
        // A null descriptor, or one naming a class this process can't load, answers false.
        val methods = runCatching { Class.forName(descriptor!!).methods }.getOrNull() ?: return false
        val candidates = find(descriptor)
        // True as soon as any public method, inherited ones included, is accepted by any
        // candidate.
        return methods.any { m -> candidates.any { it.shouldHook(m) } }
    }

    /** A swapped binder pair for [descriptor] (ProxyBinder): makes its hooks ready before the first call. */
    fun hook(realBinder: IBinder, clientBinder: IBinder, descriptor: String?): Boolean {
        // The two binders are not read. The call decides and logs, and isHooked's use of find
        // creates the lazy hooks here.
        val hooked = isHooked(descriptor)
        LogUtils.log("ServiceProxy", "hook $descriptor: ${if (hooked) find(descriptor).map { it.javaClass.simpleName } else "none"}")
        return hooked
    }
}
