/*
 * Tests the hooks that bluetooth, app ops, autofill and connectivity calls from a virtual app pass
 * through. A system service is replaced by a recording proxy that keeps each call's arguments in
 * held by method name. asApp starts the app's process, sets the calling pid, runs
 * ServiceHook.setup and returns the swapped interface from the service manager cache. The asserts
 * read held to see what the system was handed, and userSpaceOf shows which app a wrapped binder
 * runs for. The connectivity test instead restarts the services and sends a broadcast to fill
 * ConnectivityReceiverService's cache.
 */
package unnamed

import android.bluetooth.IBluetoothManager
import android.bluetooth.IBluetoothManagerCallback
import android.bluetooth.IBluetoothProfileServiceConnection
import android.content.AttributionSource
import android.content.AttributionSourceState
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.view.autofill.AutofillId
import android.view.autofill.IAutoFillManager
import com.android.internal.app.IAppOpsService
import com.zenvolix.lib.FCore
import com.zenvolix.lib.client.proxy.record.ProxyActivityRecord
import com.zenvolix.lib.common.pm.InstallOption
import com.zenvolix.lib.system.binder.FInvocationHandler
import com.zenvolix.lib.system.proxy.FIBluetoothManager
import com.zenvolix.lib.testing.TestApks
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowServiceManager

/** Bluetooth, app ops, autofill and connectivity of a virtual app, called through its swapped system services. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * Arguments of the latest call per method name. A later call of the same method overwrites
     * them.
     */
    private val held = HashMap<String, Array<out Any?>>()

    /** A recorder for the system's service [cls]: keeps the calls and their args, answers with [answer]. */
    private fun <T> system(cls: Class<T>, name: String, answer: (String) -> Any? = { null }): T =
        cls.cast(Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { _, m, a ->
            if (m.name == "asBinder") return@newProxyInstance LogUtils.serviceManager().getService(name)
            held[m.name] = a.orEmpty()
            answer(m.name)
        })

    /** The virtual app [pkg] runs (uid 10321) and its services are swapped; its calls come from its pid. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> asApp(name: String, pkg: String = APP, user: Int = 2): T {
        // Empties the swapped set so setup below swaps the services again after earlier tests.
        FieldAccessor.of(ServiceHook.get()).field("swapped").get<MutableSet<String>>().clear()
        // The pid is the hash of the package name, and the calling pid is set to the same hash so
        // calls count as this app's.
        ProcessManager.get().startProcess(pkg, pkg, 10321, user, 0)!!.pid = pkg.hashCode()
        ShadowBinder.setCallingPid(pkg.hashCode())
        ServiceHook.get().setup()
        val swapped: Map<String, IBinder> = FieldAccessor.on(Class.forName("android.os.ServiceManager")).field("sCache").get()
        // The cache now maps name to a ProxyBinder, and its interfaceProxy is the hooked interface
        // the app would call.
        return (swapped[name] as ProxyBinder).interfaceProxy as T
    }

    private fun userSpaceOf(wrapped: IBinder?): FInvocationHandler.UserSpace =
        FieldAccessor.of(FieldAccessor.of(wrapped as CallingIdentityBinder).field("callback").get<UserSpaceBinder>()).field("userSpace").get()

    @Test
    fun job1_bluetoothAdapterCallbacksAndProfilesAreWrappedForTheApp() {
        // Holds the last transaction code, to show that a call on the wrapped adapter reaches the
        // real one.
        var transacted = 0
        val adapter = object : Binder("android.bluetooth.IBluetooth") {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = true.also { transacted = code }
        }
        ShadowServiceManager.addBinderService(BLUETOOTH, IBluetoothManager::class.java,
            system(IBluetoothManager::class.java, BLUETOOTH) { if (it == "registerAdapter") adapter else null })
        val manager = asApp<IBluetoothManager>(BLUETOOTH)
        var up: IBinder? = null
        var death: IBinder.DeathRecipient? = null // Robolectric holds recipients weakly, Android strongly
        val appCallback = object : IBluetoothManagerCallback.Stub() {
            override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) { death = recipient }
            override fun onBluetoothServiceUp(b: IBinder?) { up = b }
            override fun onBluetoothServiceDown() {}
            override fun onBluetoothOn() {}
            override fun onBluetoothOff() {}
        }
        // The app gets the adapter wrapped in a CallingIdentityBinder over the real one, running
        // as uid 10321.
        val got = manager.registerAdapter(appCallback)
        assertSame(adapter, (got as CallingIdentityBinder).realBinder)
        assertEquals(10321, userSpaceOf(got).uid) // its calls run for the app: CallingIdentityBinder with its UserSpaceBinder
        assertTrue(got.transact(9, Parcel.obtain(), null, 0))
        assertEquals(9, transacted)
        // the system holds the app's callback wrapped; the adapter it hands on reaches the app wrapped
        val wrapper = held["registerAdapter"]!![0] as BluetoothManagerCallbackProxy
        wrapper.onBluetoothServiceUp(adapter)
        assertEquals(APP, userSpaceOf(up).packageName)
        manager.unregisterAdapter(appCallback)
        // Unregistering gives the system the same wrapper as registering, found through the app's
        // callback.
        assertSame(wrapper, held["unregisterAdapter"]!![0])
        // Firing the death recipient the app callback captured drops its entry from the callbacks
        // map.
        death!!.binderDied()
        assertFalse(BluetoothManagerCallbackProxy.callbacks.containsKey(appCallback))

        // profile binding (IBluetoothManager of older Androids, none on 35): the connection goes to the system wrapped
        var connected: IBinder? = null
        val appConnection = object : IBluetoothProfileServiceConnection.Stub() {
            override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) { death = recipient }
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) { connected = service }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        val passed = ArrayList<Any?>()
        // Stands for the system: keeps the last element of the array in its third argument and
        // answers true.
        val toSystem = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(InvocationResultHook::class.java)) { _, _, a ->
            passed += (a[2] as Array<*>).last(); true } as InvocationResultHook
        // The user space resolved from APP's pid, which asApp set above.
        val us = VirtualBinder.resolveUserSpace(APP.hashCode())
        val method = javaClass.methods[0]
        // Bind hands on a BluetoothProfileProxy instead of the app's connection, and unbind hands
        // on the same one.
        FIBluetoothManager.BindBluetoothProfileService().hook(us, method, arrayOf(1, appConnection), toSystem)
        FIBluetoothManager.UnbindBluetoothProfileService().hook(us, method, arrayOf(appConnection), toSystem)
        val profileWrapper = passed[0] as BluetoothProfileProxy
        assertSame(profileWrapper, passed[1])
        val headset = Binder("android.bluetooth.IBluetoothHeadset")
        // A service connected through the wrapper reaches the app as a CallingIdentityBinder
        // running for APP.
        profileWrapper.onServiceConnected(null, headset)
        assertSame(headset, (connected as CallingIdentityBinder).realBinder)
        assertEquals(APP, userSpaceOf(connected).packageName)
        // death now holds the connection's recipient, because the connection's linkToDeath
        // overwrote the variable.
        death!!.binderDied()
        assertFalse(BluetoothProfileProxy.connections.containsKey(appConnection))
        // GetName answers a fixed name through the hook itself.
        assertEquals("FIBluetooth", FIBluetoothManager.GetName().hook(us, method, null, toSystem))
    }

    @Test
    fun job2_appOpsNotesReachTheSystemAsTheHost() {
        val ops = asApp<IAppOpsService>(Context.APP_OPS_SERVICE)
        // Robolectric's IAppOpsService.Stub.asInterface answers a null proxy: the system side is a recorder here
        val handler = Proxy.getInvocationHandler(ops)
        // Replaces the handler's server field with a recorder, so whatever gets past the hook is
        // kept in held.
        FieldAccessor.of(handler).field("server").set(handler, system(IAppOpsService::class.java, Context.APP_OPS_SERVICE))
        val host = "${FCore.hostUid} ${FCore.hostPkg}"
        ops.noteOperation(1, 10321, APP, null, false, null, false)
        // The uid and package at positions 1 and 2 reach the system as the host's instead of 10321
        // and APP.
        assertEquals(host, held["noteOperation"]!!.let { "${it[1]} ${it[2]}" })
        val source = AttributionSource.Builder(10321).setPackageName(APP).build()
        ops.noteProxyOperation(1, source, false, null, false, false)
        // The attribution source passed on is rebuilt with the host's uid and package.
        assertEquals(host, (held["noteProxyOperation"]!![1] as AttributionSource).let { "${it.uid} ${it.packageName}" })
        // what AppOpsManager calls on 35
        ops.noteProxyOperationWithState(1, AttributionSource.Builder(10321).setPackageName(APP).build().asState(), false, null, false, false)
        // The state form of the source is rewritten the same way.
        assertEquals(host, (held["noteProxyOperationWithState"]!![1] as AttributionSourceState).let { "${it.uid} ${it.packageName}" })
    }

    @Test
    @Config(shadows = [LaunchPreloadTest.RecordingActivityManagerNative::class])
    fun job3_autofillSessionOfAVirtualActivityNamesItsPlaceholder() {
        val pkg = "com.svc.forms"
        PackageManagerService.get().installPackage(TestApks.build(tmp.root, pkg).path, InstallOption(), 0)
        // The queue is shared with LaunchPreloadTest, so it is cleared before waiting for this
        // launch's stub.
        LaunchPreloadTest.RecordingActivityManagerNative.started.clear()
        assertTrue(FCore.get().launchApk(pkg, 0))
        val stub = LaunchPreloadTest.RecordingActivityManagerNative.started.poll(5, TimeUnit.SECONDS)!!
        val record = ProxyActivityRecord.create(stub)
        // what HandlerHook tells the activity manager once the system launched the stub (ActivitiesTest runs that)
        ActivityManagerServiceHolder.get().onActivityCreated(record.mActivityRecord!!, Binder())
        ShadowServiceManager.addBinderService(AUTOFILL, IAutoFillManager::class.java, system(IAutoFillManager::class.java, AUTOFILL))
        // Asked as user 0, the user the package was installed for.
        val autofill = asApp<IAutoFillManager>(AUTOFILL, pkg, 0)
        // the session starts from the app's own process (getClientResult, its relay): the system there is this recorder
        val handler = Proxy.getInvocationHandler(autofill)
        // The handler's clientBinder field becomes a recorder, so the session call that gets past
        // the hook is kept in held.
        FieldAccessor.of(handler).field("clientBinder").set(handler, system(IAutoFillManager::class.java, AUTOFILL))
        val activity = ComponentName(pkg, record.mActivityInfo!!.name)
        autofill.startSession(Binder(), null, AutofillId(1), Rect(), null, 0, false, 0, activity, false, null)
        // The activity at argument 8 of startSession is replaced by the stub component the system
        // launched.
        assertEquals(stub.component, held["startSession"]!![8])
    }

    @Test
    fun job4_connectivityBroadcastFillsTheSnapshot() {
        val cm = FCore.getContext().getSystemService(ConnectivityManager::class.java)!!
        val network = ShadowNetwork.newInstance(77)
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // The network is connected Wi-Fi with a Wi-Fi transport capability, which the cache must
        // end up holding.
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        // Robolectric gives each test a new application but keeps statics: the engine starts again, for this one
        FieldAccessor.of(SystemServiceStarter.instance).field("started").set(SystemServiceStarter.instance, false)
        // With started back at false, startServices runs again and registers its receivers with
        // this test's application.
        SystemServiceStarter.instance.startServices()
        FCore.getContext().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Idling the main looper delivers the broadcast before the cache is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The cache is read while holding the service instance's monitor.
        synchronized(ConnectivityReceiverService.instance) {
            assertTrue(ConnectivityReceiverService.capabilityCache[network]!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
        }
    }

    /**
     * Names shared by the tests: the default virtual app's package, then two service-manager names
     * that asApp looks up.
     */
    companion object {
        const val APP = "com.svc.app"
        const val BLUETOOTH = "bluetooth_manager"
        const val AUTOFILL = "autofill"
    }
}
