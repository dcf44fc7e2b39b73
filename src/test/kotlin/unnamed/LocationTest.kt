/*
 * Tests the virtual location manager service and the hooks on the system location service. job1
 * drives the service through raw binder transactions, then builds a fresh instance to check that
 * per-package settings survive a restart and that client records drop when their binder dies. The
 * other jobs install a recording system ILocationManager and start virtual app processes so the
 * service binder is swapped. They set the calling pid to choose the calling app, then check which
 * calls are answered from the virtual location and which reach the recorder under the host
 * package.
 */
package unnamed

import android.content.Context
import android.location.ILocationListener
import android.location.Location
import android.os.Binder
import android.os.IBinder
import android.os.IRemoteCallback
import android.os.Parcel
import com.zenvolix.lib.FCore
import com.zenvolix.lib.common.location.FCell
import com.zenvolix.lib.common.location.FLocation
import com.zenvolix.lib.system.binder.FInvocationHandler
import com.zenvolix.lib.system.proxy.FILocationManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Proxy
import android.location.ILocationManager as SystemLocationManager

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    /**
     * Every call that reaches the recording system service, as its method name and joined
     * arguments. Empty means the hooks answered on their own.
     */
    private val calls = ArrayList<String>()
    /**
     * Arguments of the latest recorded call, read to find the listener the system was handed.
     */
    private var lastArgs: Array<Any?>? = null
    /**
     * What the recorder answers getLastLocation with, so a test can tell a real answer from a
     * virtual one by identity.
     */
    private val realFix = Location("network").apply { latitude = 1.0; longitude = 2.0 }
    private val service get() = ILocationManager.Stub.Proxy(FCore.get().getService("location_manager")!!)

    /**
     * The system's location service is a recorder; starting the virtual apps [packages] (user 2)
     * swaps it; the answer is what those apps' LocationManager calls reach (asApp picks the caller).
     */
    private fun hooksOf(vararg packages: String): SystemLocationManager {
        // asBinder is answered from LogUtils.serviceManager() for the same name and is not
        // recorded; every other method is recorded.
        ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, SystemLocationManager::class.java,
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SystemLocationManager::class.java)) { _, m, a ->
                if (m.name == "asBinder") return@newProxyInstance LogUtils.serviceManager().getService(Context.LOCATION_SERVICE)
                calls += "${m.name}(${a.orEmpty().joinToString()})"
                lastArgs = a
                if (m.name == "getLastLocation") realFix else null
            } as SystemLocationManager)
        // Empties ServiceHook's swapped set so the processes started below swap the services
        // again, even when an earlier test in this JVM already did.
        FieldAccessor.of(ServiceHook.get()).field("swapped").get<MutableSet<String>>().clear()
        // each app's own process would name its pid (registerClient); here all share one client binder
        packages.forEach { ProcessManager.get().startProcess(it, it, 10300, 2, 0)!!.pid = it.hashCode() }
        // After the swap, the service manager's cache maps the location service name to a
        // ProxyBinder. Its interfaceProxy is the hooked interface that the apps call.
        val swapped: Map<String, IBinder> = FieldAccessor.on(Class.forName("android.os.ServiceManager")).field("sCache").get()
        return (swapped[Context.LOCATION_SERVICE] as ProxyBinder).interfaceProxy as SystemLocationManager
    }

    private fun asApp(pkg: String) = ShadowBinder.setCallingPid(pkg.hashCode())

    @Test
    fun job1_settingsPerPackageSavedAndClientRecordsDropped() {
        // The asserts below read the pattern values this way: 2 gives the package its own
        // location, 1 the global last location and cell, and 0 turns location off.
        service.setPattern(2, "com.loc.own", 2)
        service.setLocation(2, "com.loc.own", FLocation(30.5, 114.3))
        service.setLastLocation(FLocation(10.0, 20.0))
        service.setPattern(2, "com.loc.global", 1)
        service.setPattern(2, "com.loc.off", 0)
        service.setLocation(2, "com.loc.off", FLocation(1.0, 1.0))
        // A raw transaction code of the service's binder contract. The data is an int of 1
        // followed by the parcelled cell with cid 2.
        transact(8) { it.writeInt(1); FCell(460, 0, 1, 2).writeToParcel(it, 0) } // the global (last) cell
        // Code 5 sets the cell list of com.loc.own for user 2, here a single cell with cid 8.
        transact(5) { it.writeInt(2); it.writeString("com.loc.own"); it.writeTypedList(listOf(FCell(460, 1, 7, 8))) }

        // A new instance reads back what the first one stored once systemReady runs, so these
        // asserts hold only if every setting above was saved.
        val restarted = LocationManagerService().apply { systemReady() }
        assertEquals(114.3, restarted.getLocation(2, "com.loc.own")!!.longitude, 0.0)
        assertEquals(20.0, restarted.getLocation(2, "com.loc.global")!!.longitude, 0.0)
        assertEquals(2, restarted.getCell(2, "com.loc.global")!!.cid)
        assertFalse(restarted.isEnabled(2, "com.loc.off"))
        // The location stored for com.loc.off is withheld because its pattern is 0.
        assertNull(restarted.getLocation(2, "com.loc.off"))
        // Code 13 writes the package's cells into the reply: the one cell with cid 8 that code 5
        // set.
        val cells = Parcel.obtain().also { r -> transact(13, r) { it.writeInt(2); it.writeString("com.loc.own") } }
        assertEquals(8, cells.createTypedArrayList(FCell)!!.single().cid)

        var recipient: IBinder.DeathRecipient? = null
        // linkToDeath is overridden to capture the death recipient the service registers, so the
        // test can fire it by hand.
        val client = object : Binder() {
            override fun linkToDeath(r: IBinder.DeathRecipient, flags: Int) { recipient = r }
        }
        val records = (FCore.get().getService("location_manager") as LocationManagerService).binderRecords
        // Code 18 registers this client binder for com.loc.own and user 2, and binderRecords is
        // keyed by that binder.
        transact(18) { it.writeStrongBinder(client); it.writeString("com.loc.own"); it.writeInt(2) }
        assertTrue(records.containsKey(client))
        recipient!!.binderDied()
        assertFalse(records.containsKey(client))
    }

    /**
     * Writes the interface token the stub checks and lets write add the arguments. It then asserts
     * the call was handled and rethrows any exception the service wrote to the reply.
     */
    private fun transact(code: Int, reply: Parcel = Parcel.obtain(), write: (Parcel) -> Unit) {
        val data = Parcel.obtain()
        data.writeInterfaceToken("com.zenvolix.lib.system.server.location.IFLocationManagerService")
        write(data)
        assertTrue(FCore.get().getService("location_manager")!!.transact(code, data, reply, 0))
        reply.readException()
    }

    @Test
    fun job2_appReadsItsVirtualLocationAnotherAppTheReal() {
        service.setPattern(2, "com.loc.reader", 2)
        service.setLocation(2, "com.loc.reader", FLocation(48.85, 2.35))
        // Both apps run in user 2. Only com.loc.reader has a virtual location.
        val lm = hooksOf("com.loc.reader", "com.loc.plain")

        asApp("com.loc.reader")
        // For the reader, location and provider queries are answered by the hooks, with gps as the
        // only provider, so nothing reaches the recorder.
        assertEquals(48.85, lm.getLastLocation("gps", null, "com.loc.reader", null).latitude, 0.0)
        assertEquals("gps", lm.getBestProvider(null, true))
        assertEquals(listOf("gps"), lm.allProviders)
        assertTrue(lm.isProviderEnabledForUser("gps", 2))
        assertTrue(calls.isEmpty())
        lm.getProviderProperties("gps") // the real call runs first
        assertEquals(listOf("getProviderProperties(gps)"), calls)

        asApp("com.loc.plain")
        calls.clear()
        // The plain app gets the recorder's own fix object. Its call reaches the system carrying
        // the host package instead of the app's.
        assertSame(realFix, lm.getLastLocation("gps", null, "com.loc.plain", null))
        assertEquals(listOf("getLastLocation(gps, null, ${FCore.hostPkg}, null)"), calls)
        assertEquals(listOf("gps", "network"), lm.allProviders)
    }

    @Test
    fun job3_registeredListenerIsHandedTheVirtualLocation() {
        service.setPattern(2, "com.loc.listener", 2)
        service.setLocation(2, "com.loc.listener", FLocation(35.68, 139.76))
        val lm = hooksOf("com.loc.listener")
        val received = ArrayList<Location>()
        val appListener = object : ILocationListener.Stub() {
            override fun onLocationChanged(locations: List<Location>, cb: IRemoteCallback?) { received += locations }
            override fun onProviderEnabledChanged(provider: String?, enabled: Boolean) {}
            override fun onFlushComplete(requestCode: Int) {}
        }
        asApp("com.loc.listener")
        // The registration reaches the recorder, with lastArgs holding the listener it passed at
        // index 2.
        lm.registerLocationListener("gps", null, appListener, "com.loc.listener", null, "id")
        // the system holds a BaseBinderProxy over the app's listener, with the app's ListenerCallbackWrapper
        val held = (lastArgs!![2] as ILocationListener).asBinder() as BaseBinderProxy
        assertSame(appListener, held.realBinder)
        // Its decoding forwarder is dex (ART only): the call goes on as that forwarder hands it to the wrapper.
        val handler = FieldAccessor.of(held).field("callback").get<FInvocationHandler>()
        (Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ILocationListener::class.java),
            BaseBinderProxy.Calls(handler, appListener)) as ILocationListener).onLocationChanged(listOf(realFix), null)
        // The app receives only the virtual fix at 35.68, never realFix's latitude of 1.0.
        assertEquals(35.68, received.single().latitude, 0.0)

        // removeUpdates (R and before: the listener first) hands on the wrapped listener
        val args = arrayOf<Any?>(appListener, null, "com.loc.listener")
        // A result hook that answers null for every call.
        val passOn = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(InvocationResultHook::class.java)) { _, _, _ -> null }
        FILocationManager.RemoveUpdates().hook(FInvocationHandler.UserSpace(), javaClass.methods[0], args, passOn as InvocationResultHook)
        assertSame(appListener, ((args[0] as ILocationListener).asBinder() as BaseBinderProxy).realBinder)
    }

    @Test
    fun job4_gnssAndExtraControllerCallsStopAtTheHooks() {
        val lm = hooksOf("com.loc.gnss")
        asApp("com.loc.gnss")
        lm.registerGnssStatusCallback(null, "com.loc.gnss", null, "id")
        lm.registerGnssNmeaCallback(null, "com.loc.gnss", null, "id")
        lm.setExtraLocationControllerPackageEnabled(true)
        // The GNSS status and NMEA registrations and the extra-controller switch all end at the
        // hooks.
        assertTrue(calls.isEmpty())
        lm.addGnssMeasurementsListener(null, null, "com.loc.gnss", null, "id")
        // Only the measurements listener registration goes on to the system, with its package
        // argument replaced by the host package.
        assertEquals(listOf("addGnssMeasurementsListener(null, null, ${FCore.hostPkg}, null, id)"), calls)
    }
}
