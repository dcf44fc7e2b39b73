/*
 * Robolectric tests of notifications and job scheduling for virtual apps, made through the
 * INotificationManager and IJobScheduler proxies that ServiceHook places in ServiceManager's
 * binder cache. Before each test the hook's set named swapped is emptied. app() then starts a
 * process for a package and user with a chosen pid, makes that pid the Binder calling pid and
 * swaps the services, so the tests pick the calling app and user by the calling pid. The tests
 * check what lands on the host's NotificationManager and JobScheduler under per-user ids such as
 * news@f-1, what the app reads back, and that ProxyJobService runs the app's SyncService for a
 * host job.
 */
package unnamed.jobs

import android.app.INotificationManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.job.IJobScheduler
import android.app.job.IJobService
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ParceledListSlice
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.PersistableBundle
import com.zenvolix.lib.FCore
import com.zenvolix.lib.client.proxy.FManifest
import com.zenvolix.lib.client.proxy.ProxyJobService
import com.zenvolix.lib.common.pm.InstallOption
import com.zenvolix.lib.testing.TestApks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowServiceManager
import unnamed.FieldAccessor
import unnamed.NotificationService
import unnamed.PackageManagerService
import unnamed.ProcessManager
import unnamed.ProxyBinder
import unnamed.ServiceHook
import java.lang.reflect.Proxy

/** Notifications and jobs of virtual apps, called as the app calls them: through its swapped system services. */
@RunWith(RobolectricTestRunner::class)
class NotificationsJobsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun freshSwap() = FieldAccessor.of(ServiceHook.get()).field("swapped").get<MutableSet<String>>().clear()

    /** The app [pkg] of [user] runs in a process whose binder calls come from [pid]; its services are swapped. */
    private fun app(pkg: String, user: Int, pid: Int) {
        // One JVM: every slot answers with the same thread binder, so the pid is set as registerClient would.
        ProcessManager.get().startProcess(pkg, pkg, 10000 + user, user, 0)!!.pid = pid
        ShadowBinder.setCallingPid(pid)
        ServiceHook.get().setup()
    }

    /**
     * Installs the default test APK once, then runs it as user 0 with pid 1000.
     */
    private fun installed(): String {
        if (!PackageManagerService.get().isPackageInstalled(PKG, 0))
            PackageManagerService.get().installPackage(TestApks.build(tmp.root, PKG).path, InstallOption(), 0)
        app(PKG, 0, 1000)
        return PKG
    }

    /**
     * The app's calls hit the interface proxy of the ProxyBinder cached under name; a name that is
     * absent, or whose binder is not a ProxyBinder, fails the cast.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> swapped(name: String): T =
        (FieldAccessor.on(Class.forName("android.os.ServiceManager")).field("sCache").get<Map<String, IBinder>>()[name] as ProxyBinder).interfaceProxy as T

    /**
     * The Robolectric shadow of the NotificationManager that NotificationService posts to, which
     * shows what reached the host.
     */
    private val host get() = shadowOf(NotificationService.instance.notificationManager)

    @Test
    fun job1and3_postAndCancelPerUserAndFixedAnswers() {
        val calls = ArrayList<String>()
        // The system's notification service becomes a proxy that logs each call as name(args) and
        // answers true to boolean methods and null to the rest, so calls lists exactly what was
        // forwarded.
        ShadowServiceManager.addBinderService(Context.NOTIFICATION_SERVICE, INotificationManager::class.java,
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(INotificationManager::class.java)) { _, m, a ->
                calls += "${m.name}(${a.orEmpty().joinToString()})"; if (m.returnType == Boolean::class.javaPrimitiveType) true else null
            } as INotificationManager)
        // These are two processes of one package: user 11 with pid 1011 and user 1 with pid 1001.
        // The last call leaves pid 1001, so the first post is made as user 1.
        app(PKG, 11, 1011)
        app(PKG, 1, 1001)
        val nm = swapped<INotificationManager>(Context.NOTIFICATION_SERVICE)
        val (a, b, c) = List(3) { Notification.Builder(FCore.getContext(), "news").setGroup("g").build() }
        nm.enqueueNotificationWithTag(PKG, PKG, null, 10, a, 1)
        ShadowBinder.setCallingPid(1011)
        nm.enqueueNotificationWithTag(PKG, PKG, null, 10, b, 11)
        nm.enqueueNotificationWithTag(PKG, PKG, null, 0, c, 11) // "pkg" + 11 + 0 was "pkg" + 1 + 10
        // All three stay posted, so c did not replace a.
        assertEquals(setOf(a, b, c), host.allNotifications.toSet())
        // The notification objects were changed in place, with user suffixes on channel and group:
        // user 1 gives news@f-1 and g@f-group-1.
        assertEquals("news@f-1" to "g@f-group-1", a.channelId to a.group)
        assertEquals("news@f-11", b.channelId)
        // Cancelling id 10 for user 11 removes only b; a has the same id under user 1.
        nm.cancelNotificationWithTag(PKG, PKG, null, 10, 11)
        assertEquals(setOf(a, c), host.allNotifications.toSet())

        assertFalse(nm.isSystemConditionProviderEnabled("x"))
        assertTrue(nm.areNotificationsEnabled(PKG))
        // Posting, cancelling and the condition-provider check never reached the system service.
        // The only forwarded call is the enabled check, asked for the host package instead of PKG.
        assertEquals(listOf("areNotificationsEnabled(${FCore.hostPkg})"), calls)
    }

    @Test
    fun job2_channelsAndGroupsPerUserRemovedWithThePackage() {
        installed()
        val nm = swapped<INotificationManager>(Context.NOTIFICATION_SERVICE)
        nm.createNotificationChannelGroups(PKG, ParceledListSlice(listOf(NotificationChannelGroup("g", "G"))))
        nm.createNotificationChannels(PKG, ParceledListSlice(listOf("c1", "c2", "c3").map {
            NotificationChannel(it, it, NotificationManager.IMPORTANCE_DEFAULT).apply { if (it != "c3") group = "g" }
        }))
        // The host keeps what it was given under the per-user ids (Robolectric keeps the objects, not copies).
        assertNotNull(NotificationService.instance.notificationManager.getNotificationChannel("c1@f-0"))
        assertNotNull(host.getNotificationChannelGroup("g@f-group-0"))
        // The app reads its own ids back, without the user suffix.
        assertEquals("g" to "c1", nm.getNotificationChannel(PKG, 0, PKG, "c1").let { it.group to it.id })
        assertEquals(listOf("g"), nm.getNotificationChannelGroups(PKG).list.map { (it as NotificationChannelGroup).id })

        // Deleting the group also removes its channels c1 and c2, leaving the ungrouped c3.
        nm.deleteNotificationChannelGroup(PKG, "g")
        assertNull(host.getNotificationChannelGroup("g@f-group-0"))
        assertEquals(listOf("c3"), nm.getNotificationChannels(PKG, PKG, 0).list.map { (it as NotificationChannel).id })
        nm.enqueueNotificationWithTag(PKG, PKG, "t", 1, Notification.Builder(FCore.getContext(), "c3").build(), 0)

        // Removing the package deletes its host channels and notifications, and the app then sees
        // no channels.
        PackageManagerService.get().deletePackage(PKG)
        assertTrue(host.isChannelDeleted("c3@f-0"))
        assertTrue(host.allNotifications.isEmpty())
        assertTrue(nm.getNotificationChannels(PKG, PKG, 0).list.isEmpty())
    }

    @Test
    fun job4_scheduleListAndCancelJobsPerApp() {
        installed()
        val js = swapped<IJobScheduler>(Context.JOB_SCHEDULER_SERVICE)
        val service = ComponentName(PKG, "$PKG.SyncService")
        for (id in 1..2) assertEquals(JobScheduler.RESULT_SUCCESS, js.schedule(null, JobInfo.Builder(id, service).setMinimumLatency(60_000).build()))
        // getAllPendingJobs answers per namespace; null is the default namespace, which holds both
        // jobs under the app's own ids.
        assertEquals(setOf(1, 2), js.allPendingJobs[null]!!.list.map { it.id }.toSet())
        val onHost = FCore.getContext().getSystemService(JobScheduler::class.java)!!.allPendingJobs
        // On the host every job runs the one proxy job service, whatever the app's service is.
        assertEquals(setOf(FManifest.getProxyJobService()), onHost.map { it.service.className }.toSet())

        js.cancel(null, 1)
        assertNull(js.getPendingJob(null, 1))
        assertEquals(service, js.getPendingJob(null, 2).service)
        // The host drops its copy of job 1 too, leaving one job.
        assertEquals(1, FCore.getContext().getSystemService(JobScheduler::class.java)!!.allPendingJobs.size)
    }

    @Test
    fun job5_theStubJobServiceRunsTheAppsJobService() {
        installed()
        swapped<IJobScheduler>(Context.JOB_SCHEDULER_SERVICE).schedule(null, JobInfo.Builder(7, ComponentName(PKG, "$PKG.SyncService")).build())
        // The host's job id is read back rather than assumed to be 7.
        val hostId = FCore.getContext().getSystemService(JobScheduler::class.java)!!.allPendingJobs.single().id
        // Android binds the stub job service and calls it with the host job; the host's callback hears the host id.
        val engine = IJobService.Stub.asInterface(Robolectric.buildService(ProxyJobService::class.java).create().get().onBind(Intent()))
        val heard = ArrayList<Int>()
        // A fake job callback: it checks the interface token, records the first int of each call
        // (the job id in IJobCallback's methods) and reports the call handled.
        val callback = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
                true.also { data.enforceInterface("android.app.job.IJobCallback"); heard += data.readInt() }
        }
        fun params(id: Int) = JobParameters(callback, null, id, PersistableBundle(), null, null, 0, false, false, false, null, null, null)
        engine.startJob(params(hostId))
        // JobService hands onStartJob and onStopJob to the main looper, so the looper is idled
        // after each call.
        shadowOf(Looper.getMainLooper()).idle()
        engine.stopJob(params(hostId))
        shadowOf(Looper.getMainLooper()).idle()
        // SyncService saw the app's id 7 in both calls, not the host id.
        assertEquals(listOf("start 7", "stop 7"), SyncService.ran)
        assertTrue(heard.isNotEmpty() && heard.all { it == hostId })
        engine.startJob(params(999)) // no virtual job: the host job ends at once
        // heard is read without idling, so the host job ends during startJob itself.
        assertEquals(999, heard.last())
    }

    companion object {
        const val PKG = "unnamed.jobs"
    }
}

/** The app's JobService as TestApks names it ("<package>.SyncService"); a JVM loads it from the test class path. */
class SyncService : JobService() {
    /**
     * Finishes each job at once and still returns true, so a finish callback follows the start.
     */
    override fun onStartJob(params: JobParameters) = true.also { ran += "start ${params.jobId}"; jobFinished(params, false) }

    /**
     * false asks that the stopped job not be rescheduled.
     */
    override fun onStopJob(params: JobParameters) = false.also { ran += "stop ${params.jobId}" }

    companion object {
        /**
         * Shared and never cleared here, so it keeps every run made in this JVM.
         */
        val ran = ArrayList<String>()
    }
}
