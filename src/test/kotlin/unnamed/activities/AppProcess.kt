package unnamed.activities

import android.app.ActivityClient
import android.app.IActivityClientController
import android.app.IActivityManager
import android.app.IActivityTaskManager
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

/**
 * A virtual app's process in a test: the system's activity services record what reaches them
 * ([calls]; [answers] by method name), the app's process is started in a slot, its binder calls
 * come from [pid], and its system services are swapped as "_init_" swaps them.
 */
class AppProcess(pkg: String, pid: Int = 1000) {
    val calls = ArrayList<Pair<String, Array<Any?>?>>()
    val answers = HashMap<String, (Array<Any?>?) -> Any?>()

    init {
        FieldAccessor.of(ServiceHook.get()).field("swapped").get<MutableSet<String>>().clear()
        ActivityClient.setActivityClientController(recorder(IActivityClientController::class.java))
        ShadowServiceManager.addBinderService("activity_task", IActivityTaskManager::class.java, recorder(IActivityTaskManager::class.java))
        ShadowServiceManager.addBinderService("activity", IActivityManager::class.java, recorder(IActivityManager::class.java))
        ProcessManager.get().startProcess(pkg, pkg, 10000, 0, 0)!!.pid = pid
        ShadowBinder.setCallingPid(pid)
        ServiceHook.get().setup()
    }

    /** A system service that records its calls. */
    fun <T> recorder(cls: Class<T>): T {
        val binder = Binder()
        val proxy = Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { _, m, a ->
            if (m.name == "asBinder") return@newProxyInstance binder
            calls += m.name to a
            answers[m.name]?.invoke(a) ?: when (m.returnType) {
                Int::class.javaPrimitiveType -> 0
                Boolean::class.javaPrimitiveType -> true
                else -> null
            }
        }
        binder.attachInterface(proxy as IInterface, cls.name)
        return cls.cast(proxy)
    }

    /** The app's side of the swapped service [name]: its calls go through the hooks. */
    @Suppress("UNCHECKED_CAST")
    fun <T> swapped(name: String): T =
        (FieldAccessor.on(Class.forName("android.os.ServiceManager")).field("sCache").get<Map<String, IBinder>>()[name] as ProxyBinder).interfaceProxy as T
}
