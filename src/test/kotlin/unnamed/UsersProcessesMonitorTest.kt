/*
 * Drives the virtual user manager, process manager and monitor registry through binder proxies,
 * the way app code reaches them. Persistence of users is checked by building fresh
 * UserManagerService instances and calling systemReady on them. Processes take numbered slots that
 * are freed when their package stops. They get the host pid of the running process listed in the
 * ActivityManager shadow. Monitor delivery is checked with one live monitor and one binder that
 * always fails.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context
import android.os.IBinder
import com.zenvolix.lib.FCore
import com.zenvolix.lib.common.ProcessRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import android.os.DeadObjectException
import android.os.Binder
import android.os.Parcel

@RunWith(RobolectricTestRunner::class)
class UsersProcessesMonitorTest {

    @Test
    fun userIsCreatedOnFirstUseKeptOnDiskAndRemovedWithItsFolders() {
        val users = IUserManager.UserManagerStub.UserManagerProxy(FCore.get().getService("user_manager"))
        // User 5 does not exist yet. Asking for its info on the next line creates it, after which
        // it appears in the user list.
        assertFalse(users.isUserAvailable(5))
        assertEquals(5, users.getUserInfo(5)!!.id)
        assertTrue(users.users.any { it.id == 5 })
        val userDir = AppDataPaths.userPath(5).apply { mkdirs() }

        // A new service instance only knows what was saved to disk, so seeing user 5 here shows
        // the user was persisted.
        val reloaded = UserManagerService().apply { systemReady() }
        assertTrue(reloaded.isUserAvailable(5))

        users.removeUser(5)
        assertFalse(users.isUserAvailable(5))
        assertFalse(userDir.exists())
        // Once removed, a reload from disk no longer knows the user either.
        assertFalse(UserManagerService().apply { systemReady() }.isUserAvailable(5))
    }

    @Test
    fun processStartsInAFreeSlotIsFoundByPidAndKilled() {
        val am = FCore.getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The only host process is ":sc0" at pid 4242, so the record started below gets that pid.
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            processName = "com.zenvolix.lib:sc0"; pid = 4242
        }))
        val processes = IProcessManager.Stub.Proxy(FCore.get().getService("process_manager"))

        // The first process takes slot 0, and the next one takes slot 1.
        val record: ProcessRecord = processes.startProcess("com.a", "com.a", 10001, 0, 0)!!
        assertEquals(0, record.fpid)
        assertEquals(4242, record.pid)
        assertNotNull(record.fActivityThread)
        assertEquals("com.a", ProcessManager.getInstance().findProcess(4242)!!.packageName)
        assertEquals(1, processes.startProcess("com.b", "com.b", 10002, 0, 0)!!.fpid)

        // Stopping the package kills its host pid and frees slot 0, so com.c is given slot 0
        // again.
        ProcessManager.get().stopPackage("com.a", 0)
        assertTrue(ShadowProcess.wasKilled(4242))
        assertNull(processes.getProcessByPid(4242))
        assertEquals(0, processes.startProcess("com.c", "com.c", 10003, 0, 0)!!.fpid)
    }

    @Test
    fun everyLiveMonitorIsToldAndADeadOneDropped() {
        val heard = mutableListOf<String>()
        val live = object : ISystemMonitor.Stub() {
            // Records each notification as "service/args". A null argument arrives as an empty
            // string, which gives "package_manager/".
            override fun onNotify(service: String, args: String) {
                heard += "$service/$args"
            }
        }
        var deadCalls = 0
        // Every transaction throws DeadObjectException, and the binder reports itself as not
        // alive, so it looks like a monitor whose process has died.
        val dead = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                deadCalls++
                throw DeadObjectException()
            }
            override fun pingBinder() = false
            override fun isBinderAlive() = false
        }
        val bus = IFSystemMonitorService.Stub.Proxy(FCore.get().getService("system_monitor_manager")!!)
        // Registered ahead of the live monitor, so its failure must not stop delivery to the
        // monitors after it.
        bus.registerMonitor(dead)
        bus.registerMonitor(live)

        bus.notifyMonitors("package_manager", "com.a")
        bus.notifyMonitors("package_manager", null)

        assertEquals(listOf("package_manager/com.a", "package_manager/"), heard)
        // Two notifications but only one call, so the failing monitor was dropped after the first.
        assertEquals(1, deadCalls)
    }
}
