/*
 * setup gathers the binders of hooked interfaces, has the system provider wrap them all in one
 * call, and installs each wrapped binder it gets back into every cache found by reflection. The
 * swapped set is the state shared between calls, so a later setup sends only the names not yet
 * replaced. originals maps each sent name to its old binder and interface, and install needs both
 * to find the fields that still point at the old binder.
 */
package unnamed

import android.content.Context
import android.content.ContextWrapper
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.util.Singleton
import com.zenvolix.lib.FCore
import com.zenvolix.lib.abs.FHook
import com.zenvolix.lib.system.FSystemProvider
import com.zenvolix.lib.system.SwapData
import java.lang.reflect.Modifier

/**
 * The binder swap of a virtual app's process: every system service whose interface a hook takes
 * (ServiceProxyRegistry) is sent to the system side ("fv_swap_list") with a relay of its own, and
 * the wrapped binders that come back are put where Android looks services up: ServiceManager's
 * sCache, and the binders the managers already cached (the context's managers, their statics and
 * Singletons, ActivityManager's, ActivityTaskManager's and ActivityClient's, whose activity client
 * controller is swapped too, as is the IPackageInstaller the context's PackageManager keeps in its
 * PackageInstaller).
 */
class ServiceHook private constructor() : FHook {
    /**
     * Only a successful install adds a name here, so a name the provider left out of its answer is
     * sent again on the next setup.
     */
    private val swapped = HashSet<String>()

    @Synchronized
    override fun setup() {
        val serviceManager = LogUtils.serviceManager()
        val originals = HashMap<String, Pair<IBinder, String>>()
        val list = ArrayList<SwapData>()
        // A candidate is skipped quietly when the service is absent, when its descriptor can't be
        // read, or when no hook takes any method of its interface.
        for (name in ServiceNameCollector.collectServiceNames()) {
            if (name in swapped) continue
            val binder = runCatching { serviceManager.getService(name) }.getOrNull() ?: continue
            val descriptor = runCatching { binder.interfaceDescriptor }.getOrNull() ?: continue
            // When InterfaceAliasProvider gives null the descriptor itself is used. The chosen
            // name is what isHooked checks and what the swap carries.
            val iface = InterfaceAliasProvider()[descriptor] ?: descriptor
            if (!ServiceProxy.instance.isHooked(iface)) continue
            originals[name] = binder to iface
            // ClientRelay gives the provider a binder owned by this process that forwards every
            // transaction to the real one.
            list += SwapData(binder, ClientRelay(binder), name, iface, iface)
        }
        // From S an activity's calls go to IActivityClientController, which ActivityClient caches
        // from the task manager instead of asking ServiceManager.
        val controller = runCatching {
            // Reflection inside runCatching turns a release without ActivityClient into a null
            // controller, which the loop below skips.
            Class.forName("android.app.ActivityClient").getDeclaredMethod("getActivityClientController")
                .apply { isAccessible = true }.invoke(null) as IInterface
        }.getOrNull()?.asBinder()
        // An app's PackageManager keeps the IPackageInstaller of IPackageManager.getPackageInstaller() in its PackageInstaller.
        val installer = runCatching { FieldAccessor.of(installer()).field("mInstaller").get<IInterface>().asBinder() }.getOrNull()
        // These two binders are not looked up by ServiceManager name, so they travel under fixed
        // names of their own. A null binder, an already swapped name or an unhooked interface is
        // skipped.
        for ((name, binder) in listOf(CLIENT_CONTROLLER to controller, PACKAGE_INSTALLER to installer)) {
            val iface = runCatching { binder?.interfaceDescriptor }.getOrNull()
            if (binder == null || name in swapped || !ServiceProxy.instance.isHooked(iface)) continue
            // iface can't be null here: isHooked(null) answers false because descriptor!! throws
            // inside its runCatching.
            originals[name] = binder to iface!!
            list += SwapData(binder, ClientRelay(binder), name, iface, iface)
        }
        // With nothing new to swap, no provider call is made.
        if (list.isEmpty()) return
        // The whole list goes out in one call under the key fv_swap_list and comes back under the
        // same key. A null answer is logged, and no cache changes.
        val answer = FSystemProvider.caller.callProvider("fv_swap_list", Bundle().apply { putParcelableArrayList("fv_swap_list", list) })
            ?: return LogUtils.e(TAG, "no answer to fv_swap_list")
        // The answer's class loader is set to SwapData's so that unparcelling the list can resolve
        // that class.
        answer.classLoader = SwapData::class.java.classLoader
        answer.getParcelableArrayList<SwapData>("fv_swap_list")?.forEach {
            // Entries without a name, or with a name not sent in this call, are ignored. Each
            // returned entry's realBinder is the wrapped binder that gets installed.
            val name = it.name ?: return@forEach
            val (original, iface) = originals[name] ?: return@forEach
            install(name, original, it.realBinder, iface)
            swapped += name
        }
        LogUtils.i(TAG, "swapped: $swapped")
    }

    private fun install(name: String, original: IBinder, wrapped: IBinder, iface: String) {
        // Replacing the sCache entry makes later lookups of this name through ServiceManager
        // return the wrapped binder.
        FieldAccessor.on(Class.forName("android.os.ServiceManager")).field("sCache").get<MutableMap<String, IBinder>>()[name] = wrapped
        // The interface object is built from iface's Stub.asInterface over the wrapped binder.
        // Because it is lazy, it is built only when some field turns out to hold the original.
        val replacement by lazy { Class.forName("$iface\$Stub").getMethod("asInterface", IBinder::class.java).invoke(null, wrapped) }
        var context: Context = FCore.getContext()
        // The walk unwraps to the innermost base context, which holds mServiceCache. A wrapper
        // whose base is null stops the walk.
        while (context is ContextWrapper) context = context.baseContext ?: break
        // When mServiceCache is absent or can't be read it counts as empty, and only the installer
        // and the framework classes are searched.
        val managers = runCatching { FieldAccessor.of(context).field("mServiceCache").get<Array<Any?>>() }.getOrNull().orEmpty()
        val classes: MutableSet<Class<*>> = managers.filterNotNull().mapTo(HashSet()) { it.javaClass }
        // These framework classes keep their cached binders in statics, so they are searched with
        // no instance. A class this release lacks is skipped.
        listOf("android.app.ActivityManager", "android.app.ActivityTaskManager", "android.app.ActivityClient").forEach { n -> runCatching { classes += Class.forName(n) } }
        (managers.filterNotNull() + listOfNotNull(runCatching { installer() }.getOrNull())).forEach { replaceIn(it, it.javaClass, original) { replacement } }
        // The instance pass over the cached managers and the PackageInstaller (whose mInstaller
        // may hold the original) runs first. Then the static fields of every collected class are
        // searched the same way.
        classes.forEach { replaceIn(null, it, original) { replacement } }
    }

    private fun installer() = FCore.getContext().packageManager.packageInstaller

    /** Fields of [holder] (statics of [cls] for null) that hold the interface of [original]. */
    private fun replaceIn(holder: Any?, cls: Class<*>, original: IBinder, replacement: () -> Any?) {
        var c: Class<*>? = cls
        while (c != null && c != Any::class.java) {
            for (f in c.declaredFields) {
                // Primitive fields can't hold a binder. A non-null holder reads only instance
                // fields and a null holder only statics, so each field is read in the pass that
                // matches it.
                if (f.type.isPrimitive || (holder == null) != Modifier.isStatic(f.modifiers)) continue
                // A field that can't be made accessible, read or set is skipped without stopping
                // the scan.
                runCatching {
                    f.isAccessible = true
                    // A match is by binder identity with the original, so interfaces of other
                    // services are left alone. A Singleton is searched as an instance, which
                    // reaches the value it caches.
                    when (val v = f.get(holder)) {
                        is IInterface -> if (v.asBinder() === original) f.set(holder, replacement())
                        is Singleton<*> -> replaceIn(v, v.javaClass, original, replacement)
                    }
                }
            }
            // Inherited fields are scanned too, up to but not including Object.
            c = c.superclass
        }
    }

    /** The app process's own way to the real service (SwapData.clientBinder): it forwards what it is sent. */
    private class ClientRelay(private val real: IBinder) : Binder() {
        /**
         * Returning the real descriptor lets the relay answer interface queries the way the
         * service does.
         */
        override fun getInterfaceDescriptor(): String? = real.interfaceDescriptor

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
            real.transact(code, data, reply, flags)
    }

    companion object {
        private const val TAG = "ServiceHook"
        private const val CLIENT_CONTROLLER = "activity_client_controller"
        private const val PACKAGE_INSTALLER = "package_installer"
        /**
         * A single instance per process keeps one swapped set shared by every setup call.
         */
        private val instance = ServiceHook()

        @JvmStatic
        fun get(): FHook = instance
    }
}
