/*
 * Tests the virtual package manager through IFPackageManagerService.Stub.Proxy over the binder
 * FCore registered as package_manager. Test APKs are built in a temporary folder and installed per
 * user. The tests cover refused installs, queries and intent resolution, uninstalling for one user
 * and then for all, clearing data and cache, and reloading after a restart. Two tests start the
 * app's process with this process's pid, so ServiceHook swaps system services and calls made here
 * count as the app's. Those tests check blocked-package lookups and installer sessions.
 */
package unnamed

import android.content.ComponentName
import android.content.Intent
import android.content.pm.IPackageInstaller
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IInterface
import android.os.Parcel
import android.os.Process
import com.zenvolix.lib.FCore
import com.zenvolix.lib.R
import com.zenvolix.lib.common.pm.InstallOption
import com.zenvolix.lib.system.server.pm.SharedUserSetting
import com.zenvolix.lib.testing.TestApks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The package manager the engine registered, called through its binder contract. */
@RunWith(RobolectricTestRunner::class)
class PackageManagerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A new proxy on every read, so each call goes through the registered binder as a client's
     * would.
     */
    private val pms: IFPackageManagerService
        get() = IFPackageManagerService.Stub.Proxy(FCore.get().getService("package_manager"))

    /**
     * abi sets the test APK's native ABI, which is how a package the host cannot run is built.
     */
    private fun install(pkg: String, userId: Int = 0, abi: String? = null) =
        pms.installPackage(TestApks.build(tmp.root, pkg, nativeAbi = abi).path, InstallOption(), userId)

    /**
     * Limited to pkg when it is not null. With null, the intent matches the launcher activity of
     * every installed package.
     */
    private fun launcher(pkg: String?) =
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).apply { pkg?.let(::setPackage) }

    @Test
    fun installsApksAndRefusesWhatItCannotRun() {
        assertTrue(install("com.t.alpha").success)
        assertTrue(install("com.t.beta").success)
        assertTrue(pms.isPackageInstalled("com.t.alpha", 0))
        // An install for user 0 leaves user 1 without the package.
        assertFalse(pms.isPackageInstalled("com.t.alpha", 1))

        // A path with no file fails, and the package-archive error string is its message.
        val bad = pms.installPackage(File(tmp.root, "none.apk").path, InstallOption(), 0)
        assertFalse(bad.success)
        assertEquals(FCore.getContext().getString(R.string.get_package_archive_error), bad.msg)
        // The ABI is x86 on a 64-bit host and x86_64 otherwise. Either way the install is refused
        // and no package is left behind.
        val wrongAbi = install("com.t.x86", abi = if (FCore.is64Bit) "x86" else "x86_64")
        assertFalse(wrongAbi.success)
        assertFalse(pms.isPackageInstalled("com.t.x86", 0))
    }

    @Test
    fun answersQueriesAndResolvesIntentsOverVirtualComponents() {
        install("com.t.gamma")
        // gamma is installed for users 0 and 1, so the lookups below can tell the two users'
        // answers apart.
        install("com.t.gamma", 1)
        install("com.t.delta")
        val app = pms.getApplicationInfo("com.t.gamma", 0, 0)!!
        // The data dir is the user's private dir from AppDataPaths, and the uid matches
        // getUidForPackage for the same user.
        assertEquals(AppDataPaths.privateDir("com.t.gamma", 0).path, app.dataDir)
        assertEquals(pms.getUidForPackage("com.t.gamma", 0), app.uid)
        // the other user's own, though user 0's is cached
        assertEquals(AppDataPaths.privateDir("com.t.gamma", 1).path, pms.getApplicationInfo("com.t.gamma", 0, 1)!!.dataDir)
        assertTrue(pms.getInstalledPackageList(0).map { it.packageName }.containsAll(listOf("com.t.gamma", "com.t.delta")))

        assertEquals("com.t.gamma.MainActivity", pms.resolveActivity(launcher("com.t.gamma"), 0, null, 0)!!.activityInfo.name)
        // Two launchers and no package: no single answer.
        assertNull(pms.resolveActivity(launcher(null), 0, null, 0))
        // single() also asserts that exactly one service answers the action.
        val service = pms.queryIntentServices(Intent("com.t.delta.SYNC"), 0, 0).single()
        assertEquals("com.t.delta.SyncService", service.serviceInfo.name)
        assertEquals("com.t.delta.BootReceiver", pms.queryIntentReceivers(Intent("com.t.delta.PING"), 0, null, 0).single().activityInfo.name)
        assertEquals("com.t.delta.DataProvider", pms.resolveContentProvider("com.t.delta.data", 0, 0)!!.name)
        assertEquals("com.t.gamma.SyncService",
            pms.getServiceInfo(ComponentName("com.t.gamma", "com.t.gamma.SyncService"), 0, 0)!!.name)
    }

    @Test
    fun uninstallsForOneUserThenForAll() {
        install("com.t.eps", 0)
        install("com.t.eps", 1)
        // Collects the service name of every notification from the system monitor. Only the fact
        // that some arrived is checked.
        val heard = mutableListOf<String>()
        IFSystemMonitorService.Stub.Proxy(FCore.get().getService("system_monitor_manager")!!)
            .registerMonitor(object : ISystemMonitor.Stub() {
                override fun onNotify(service: String, args: String) {
                    heard += service
                }
            })

        // uninstallPackage removes one user's install, while deletePackage below removes the
        // package for every user.
        pms.uninstallPackage("com.t.eps", 1)
        assertFalse(pms.isPackageInstalled("com.t.eps", 1))
        assertTrue(pms.isPackageInstalled("com.t.eps", 0))

        assertEquals("1.0", pms.getPackageInfo("com.t.eps", 0, 0)!!.versionName) // now cached
        pms.deletePackage("com.t.eps")
        assertFalse(pms.isPackageInstalled("com.t.eps", 0))
        // The info cached above is not returned after the delete, and the launcher intent no
        // longer resolves.
        assertNull(pms.getPackageInfo("com.t.eps", 0, 0))
        assertNull(pms.resolveActivity(launcher("com.t.eps"), 0, null, 0))
        assertTrue(heard.isNotEmpty())
    }

    @Test
    fun clearsDataAndCache() {
        install("com.t.zeta")
        // One file goes under the private dir and one under the cache dir. Clearing the cache
        // removes only the second, clearing data removes the first, and neither uninstalls.
        val data = File(AppDataPaths.privateDir("com.t.zeta", 0), "files/a.txt").apply { parentFile!!.mkdirs(); writeText("x") }
        val cache = File(AppDataPaths.cacheDir("com.t.zeta", 0), "c.tmp").apply { parentFile!!.mkdirs(); writeText("x") }
        pms.clearPackageCache("com.t.zeta", 0)
        assertFalse(cache.exists())
        assertTrue(data.exists())
        pms.clearPackageData("com.t.zeta", 0)
        assertFalse(data.exists())
        assertTrue(pms.isPackageInstalled("com.t.zeta", 0))
    }

    /** Starts the virtual app [pkg]'s process ("_init_"), which calls in as this process. */
    private fun appProcess(pkg: String) {
        // Empties ServiceHook's swapped set so starting the process below swaps the services again
        // after earlier tests.
        FieldAccessor.of(ServiceHook.get()).field("swapped").get<MutableSet<String>>().clear()
        // The pid is this process's own, so calls made from this code count as calls of the app.
        ProcessManager.get().startProcess(pkg, pkg, 10300, 0, 0)!!.pid = Process.myPid()
    }

    @Test
    fun blockedPackageIsAnsweredByTheVirtualServiceInAnAppsProcess() {
        install("com.t.eta")
        // Blocking takes a user id, but isPackageBlocked is asked by package name alone.
        pms.setPackageBlocked("com.t.eta", true, 0)
        assertTrue(pms.isPackageBlocked("com.t.eta"))
        appProcess("com.t.eta") // puts the caches in place
        // what ApplicationPackageManager asks on a device (Robolectric's package manager answers itself)
        assertEquals("1.0", PackageManager.getPackageInfoAsUserCached("com.t.eta", 0, 0)!!.versionName)
        assertEquals(AppDataPaths.privateDir("com.t.eta", 0).path, PackageManager.getApplicationInfoAsUserCached("com.t.eta", 0, 0)!!.dataDir)
        pms.setPackageBlocked("com.t.eta", false, 0)
        assertFalse(pms.isPackageBlocked("com.t.eta"))
    }

    @Test
    fun storedPackagesComeBackWhenTheServiceStartsAgain() {
        install("com.t.theta")
        // A new instance with systemReady must find the install and resolve its launcher, so both
        // have to be stored.
        val restarted = PackageManagerService().apply { systemReady() }
        assertTrue(restarted.isPackageInstalled("com.t.theta", 0))
        assertEquals("com.t.theta.MainActivity", restarted.resolveActivity(launcher("com.t.theta"), 0, null, 0)!!.activityInfo.name)
        // the shared-user registry, each entry as it parcels itself
        val parcel = Parcel.obtain()
        // One entry with uid 10042 and one left at its default. The load must give back 10042 and
        // 0.
        parcel.writeMap(mapOf("s" to SharedUserSetting("s").apply { uid = 10042 }, "t" to SharedUserSetting("t")))
        // The marshalled map becomes the settings file that SharedUserSetting.load reads into the
        // registry.
        AppDataPaths.settingsDir.apply { parentFile!!.mkdirs() }.writeBytes(parcel.marshall())
        parcel.recycle()
        SharedUserSetting.load()
        assertEquals(listOf(10042, 0), listOf("s", "t").map { SharedUserSetting.registry[it]!!.uid })
    }

    @Test
    fun anAppsInstallerSessionsAreAnsweredInTheSpace() {
        install("com.t.iota")
        // the system's installer, which Robolectric lacks: a binder that answers no call
        val installer = FCore.getContext().packageManager.packageInstaller
        // With a null owner, queryLocalInterface finds nothing, so asInterface wraps this plain
        // binder in a client proxy.
        val system = IPackageInstaller.Stub.asInterface(Binder().apply { attachInterface(null, "android.content.pm.IPackageInstaller") })
        // Planted before the app's process starts, so the swap wraps this binder.
        FieldAccessor.of(installer).field("mInstaller").set(installer, system)
        appProcess("com.t.iota")
        // the app's PackageInstaller holds the swapped binder, whose calls go through the hooks (the
        // JVM cannot load the dex forwarder between the two)
        val held = FieldAccessor.of(installer).field("mInstaller").get<IInterface>().asBinder() as ProxyBinder
        // The app sees one active session of its own, though the planted system binder answers no
        // call.
        val session = (held.interfaceProxy as IPackageInstaller).getMySessions("com.t.iota", 0).list.single() as PackageInstaller.SessionInfo
        assertEquals("com.t.iota", session.appPackageName)
        assertTrue(session.isActive)
    }
}
