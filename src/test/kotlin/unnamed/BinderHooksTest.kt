/*
 * Robolectric tests of how a virtual process is set up and how its system-service binders are
 * hooked. A process slot is reached through the host's proxy content provider, whose "_init_" call
 * installs the app config and the client binder; starting a process through ProcessManager does
 * the same and swaps the binders cached in ServiceManager for ProxyBinder wrappers. The tests
 * register recording proxies as the real services before that swap, so the calls list shows which
 * hooked calls reach the real side and with which rewritten arguments. The other tests check the
 * generated forwarder jar, the content-provider helpers and the identity binders.
 */
package unnamed

import android.content.AttributionSource
import android.content.Context
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IPowerManager
import com.android.internal.app.IAppOpsService
import com.android.internal.appwidget.IAppWidgetService
import com.zenvolix.lib.FCore
import com.zenvolix.lib.common.AppConfig
import com.zenvolix.lib.system.proxy.content.FIContentProvider
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager
import unnamed.*
import java.io.File
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class BinderHooksTest {
    /**
     * Written by every recorder, in call order; assertions compare it as a whole and clear it
     * between checks.
     */
    private val calls = ArrayList<String>()


    /** Robolectric keeps statics across tests of a class but renews the services: swap anew. */
    @org.junit.Before
    fun freshSwap() = FieldAccessor.of(ServiceHook.get()).field("swapped").get<MutableSet<String>>().clear()

    /**
     * Reads ServiceManager's cache of service binders reflectively; after the swap its values are
     * the ProxyBinder wrappers.
     */
    private fun sCache(): Map<String, IBinder> =
        FieldAccessor.on(Class.forName("android.os.ServiceManager")).field("sCache").get()

    private fun slot(n: Int) = Uri.parse("content://${FCore.hostPkg}.proxy_content_provider_$n")

    @Test
    fun job1_initAndCheckFromRealAppConfig() {
        val cr = FCore.getContext().contentResolver
        // Before any "_init_", the slot reports that it has not been initialised.
        assertFalse(cr.call(slot(3), "_check_", null, null)!!.getBoolean("_init_"))
        val config = AppConfig().apply { packageName = "com.virtual.app"; processName = "com.virtual.app"; userId = 2; uid = 10123; fpid = 3 }
        // The config travels as a parcelable under "_client_config_", and the answer carries the
        // client binder under "_client_".
        val answer = cr.call(slot(3), "_init_", null, Bundle().apply { putParcelable("_client_config_", config) })!!
        val client = answer.getBinder("_client_")!!
        assertSame(ActivityThreadHook, client)
        assertEquals(IFActivityThread.Stub.DESCRIPTOR, client.interfaceDescriptor)
        assertTrue(cr.call(slot(3), "_check_", null, null)!!.getBoolean("_init_"))
        assertEquals("com.virtual.app", ActivityThreadHolder.getAccessor().getPackageName())
        assertTrue(ActivityThreadHolder.accessor.hasAppConfig())
        // An "_init_" without a config gets a null answer.
        assertNull(cr.call(slot(3), "_init_", null, Bundle()))
    }

    @Test
    fun jobs2and3_swapThenHooksRulesAndRealService() {
        // Registered before the process starts, so the swap wraps these recorders and every call
        // that passes through a hook is logged in calls.
        ShadowServiceManager.addBinderService(Context.APPWIDGET_SERVICE, IAppWidgetService::class.java, recorder(IAppWidgetService::class.java, Context.APPWIDGET_SERVICE))
        ShadowServiceManager.addBinderService(Context.USAGE_STATS_SERVICE, android.app.usage.IUsageStatsManager::class.java, recorder(android.app.usage.IUsageStatsManager::class.java, Context.USAGE_STATS_SERVICE))
        ShadowServiceManager.addBinderService(Context.POWER_SERVICE, IPowerManager::class.java, recorder(IPowerManager::class.java, Context.POWER_SERVICE))
        val power = FCore.getContext().getSystemService(android.os.PowerManager::class.java)!! // cached before the swap
        // The binder of the manager's cached service, taken before the swap, so the test can show
        // below that the same real binder is now wrapped.
        val powerBefore = FieldAccessor.of(power).field("mService").get<IPowerManager>().asBinder()
        // the process manager starts a virtual process in a slot: "_init_" runs ServiceHook (the swap)
        val record = ProcessManager.get().startProcess("com.virtual.app", "com.virtual.app", 10123, 2, 0)!!
        ProcessManager.get().registerClient(record.fActivityThread!!.asBinder()) // the client names itself: its pid
        val swapped = sCache()
        val appOpsBinder = swapped[Context.APP_OPS_SERVICE] as ProxyBinder
        // The wrapper's real binder is the one the service manager hands out for the service.
        assertSame(LogUtils.serviceManager().getService(Context.APP_OPS_SERVICE), appOpsBinder.realBinder)
        val powerAfter = FieldAccessor.of(power).field("mService").get<IPowerManager>().asBinder()
        // The PowerManager obtained before the swap now holds the ProxyBinder, which wraps the
        // same binder it held before.
        assertSame(powerBefore, (powerAfter as ProxyBinder).realBinder)

        // registerClient recorded the test's own pid for the virtual process, so the calling pid
        // resolves to that process's package, user 2 and uid 10123.
        val us = VirtualBinder.resolveUserSpace(Binder.getCallingPid())
        assertEquals("com.virtual.app", us.packageName); assertEquals(2, us.userId); assertEquals(10123, us.uid)

        // IAppOpsService's real side is Robolectric's null proxy (it shadows IAppOpsService.Stub.asInterface)
        val ops = appOpsBinder.interfaceProxy as IAppOpsService
        assertEquals(0, ops.checkOperation(1, 10123, "com.virtual.app")) // FIAppOpsService.CheckOperation: MODE_ALLOWED
        assertEquals(0, ops.checkPackage(10123, "com.virtual.app"))
        // IUsageStatsManager: only queryUsageStats has a rule; another method goes to the real service, replaced
        val usage = (swapped[Context.USAGE_STATS_SERVICE] as ProxyBinder).interfaceProxy as android.app.usage.IUsageStatsManager
        // The recorder answers true for any boolean; the log below shows that both package
        // arguments reached it as the host package while user 2 was kept.
        assertTrue(usage.isAppInactive("com.virtual.app", 2, "com.virtual.app"))
        // Here the virtual uid 10123 reaches the real service as the host uid, and "com.other" is
        // passed through unchanged.
        usage.setAppInactive("com.other", true, 10123)
        assertEquals(listOf("isAppInactive(${FCore.hostPkg}, 2, ${FCore.hostPkg})", "setAppInactive(com.other, true, ${FCore.hostUid})"), calls)

        calls.clear()
        val widgets = (swapped[Context.APPWIDGET_SERVICE] as ProxyBinder).interfaceProxy as IAppWidgetService
        // Both answers come from the hooks' table: false and an empty array, with nothing
        // forwarded to the recorder.
        assertFalse(widgets.bindRemoteViewsService("com.virtual.app", 1, null, null, null, null, 0))
        assertArrayEquals(IntArray(0), widgets.getAppWidgetIds(null))
        assertTrue(calls.isEmpty()) // answered from the table
        val powerProxy = (swapped[Context.POWER_SERVICE] as ProxyBinder).interfaceProxy as IPowerManager
        assertTrue(powerProxy.isInteractive) // a rule without a value: the real service
        powerProxy.wakeUp(5, 0, "d", "com.virtual.app") // the same, with the package replaced
        assertEquals(listOf("isInteractive()", "wakeUp(5, 0, d, ${FCore.hostPkg})"), calls)
    }

    /** A stand-in for a system service: records each call (Robolectric hands out its local interface). */
    private fun <T> recorder(cls: Class<T>, name: String): T = cls.cast(Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { _, m, a ->
        if (m.name == "asBinder") return@newProxyInstance LogUtils.serviceManager().getService(name)
        // Java passes null arguments for a method without parameters, so orEmpty logs such a call
        // as "isInteractive()".
        calls += "${m.name}(${a.orEmpty().joinToString()})"
        // Any boolean is answered with true, any int with 7 and everything else with null.
        when (m.returnType) { Boolean::class.javaPrimitiveType -> true; Int::class.javaPrimitiveType -> 7; else -> null }
    })

    @Test
    fun job4_forwarderJarGenerated() {
        // Generating the forwarders runs on a JVM; loading the jar needs Android's runtime.
        runCatching { ServiceStubRegistry.getClassLoader() }
        // The jar is expected in the registry's cache directory under the configured name; the
        // check needs a non-blank name and a non-empty file.
        val jar = File(ServiceStubRegistry.getCacheDir(), DexMakerConfig.jarName)
        assertTrue(DexMakerConfig.jarName.isNotBlank() && jar.isFile && jar.length() > 0)
    }

    @Test
    fun job5_providerAndIdentityBinders() {
        val m = FIContentProvider::class.java.getMethod("getProviderName", Any::class.java)
        // The helper must be static and return a String.
        assertTrue(Modifier.isStatic(m.modifiers)); assertEquals(String::class.java, m.returnType)
        val source = AttributionSource.Builder(10123).setPackageName("com.virtual.app").build()
        // The source object is rewritten in place: afterwards its uid and package are the host's,
        // as the next assertions read them from the same object.
        FIContentProvider.fixAttributionSourceState(source, FCore.hostUid)
        assertEquals(FCore.hostUid, source.uid); assertEquals(FCore.hostPkg, source.packageName)
        val info = android.content.pm.ProviderInfo().apply { authority = "a"; name = "p.P" }
        val real = Binder()
        // Wrapping a provider's binder with getProxy yields a ContentProviderBinder.
        val wrapped = FIContentProvider.getProxy(real, info, true)
        assertTrue(wrapped is ContentProviderBinder)
        // ProxyRegistry: allocates without the class's own constructor, runs its Stub's
        val made = ServiceStubRegistry.registryHolder.create(NoCtor::class.java) as NoCtor
        // The Base initialiser did run, because the instance finds itself under its descriptor.
        assertNotNull(made.queryLocalInterface("test.Base"))
        // Wraps the plain binder with the identity resolved for pid 1; the ping shows that calls
        // still reach the wrapped binder.
        val cib = CallingIdentityBinder(real, customInvocation = UserSpaceBinder(VirtualBinder.resolveUserSpace(1)))
        assertTrue(cib.pingBinder())
    }

    open class Base : Binder(), android.os.IInterface {
        /**
         * Registers itself as its own local interface under "test.Base", which is what the
         * registry check looks for.
         */
        init { attachInterface(this, "test.Base") }
        override fun asBinder() = this
    }
    /**
     * Its initialiser throws, so the test fails if create runs the class's own constructor.
     */
    class NoCtor : Base() { init { error("own constructor must not run") } }
}
