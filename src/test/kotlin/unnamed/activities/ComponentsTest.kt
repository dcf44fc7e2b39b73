/*
 * Robolectric tests that drive a virtual app's services, broadcasts, content providers, pending
 * intents and shared files through the managers its process holds. They check both what reaches
 * the system side and what the app's own components receive. EchoService, PingReceiver and the two
 * providers are loaded from the test class path under the names that MANIFEST gives them, and they
 * report into static queues that the tests read through poll. setUp empties the recorded activity
 * starts and the process table before each test, and installs the package only when it is absent.
 * Each test starts its own AppProcess; its calls list and answers map let a test read what was
 * forwarded and choose the system's reply.
 */
package unnamed.activities

import android.app.Activity
import android.app.ContentProviderHolder
import android.app.ActivityManager
import android.app.ActivityThread
import android.app.IActivityManager
import android.app.IActivityTaskManager
import android.app.IServiceConnection
import android.app.Service
import android.content.AttributionSource
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.IIntentReceiver
import android.content.IIntentSender
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.content.res.Configuration
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.UserHandle
import android.provider.MediaStore
import com.zenvolix.lib.FCore
import com.zenvolix.lib.client.proxy.ProxyPendingActivity
import com.zenvolix.lib.client.proxy.record.ProxyActivityRecord
import com.zenvolix.lib.client.proxy.record.ProxyBroadcastRecord
import com.zenvolix.lib.client.proxy.record.ProxyPendingRecord
import com.zenvolix.lib.common.pm.InstallOption
import com.zenvolix.lib.testing.TestApks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBinder
import unnamed.ActivityManagerService
import unnamed.ActivityManagerServiceHolder
import unnamed.LaunchPreloadTest.RecordingActivityManagerNative
import unnamed.PackageManagerService
import unnamed.ProcessManager
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The app's components (a JVM cannot load an APK's dex: the test APK names these classes). */
class EchoService : Service() {
    /**
     * Every bind gets this one shared binder, so a test can match what a connection receives, and
     * what peekService returns, by identity.
     */
    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The tests expect startId 1 for the first start of each new service record and 2 for the
        // next one.
        events += "start $startId"
        return START_NOT_STICKY
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        events += "config ${newConfig.orientation}"
    }

    override fun onDestroy() {
        events += "destroy"
    }

    companion object {
        /**
         * These are static, so the binder and the event queue outlive any one service instance and
         * carry over between tests; a test that needs an empty queue clears it itself.
         */
        val binder = Binder()
        val events = LinkedBlockingQueue<String>()
    }
}

class PingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        received += intent
    }

    companion object {
        val received = LinkedBlockingQueue<Intent>()
    }
}

/**
 * This class is open so that OwnNotesProvider serves the same rows under another authority. query
 * ignores its arguments and always returns one row whose column note holds milk, and the write
 * methods change nothing and report no rows.
 */
open class NotesProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf("note")).apply { addRow(arrayOf("milk")) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** The same notes, in the app's own process. */
class OwnNotesProvider : NotesProvider()

/** Robolectric's in-process transact does not mark the binder call, which an AttributionSource checks when unparceled. */
@Implements(Binder::class)
class InTransaction : ShadowBinder() {
    companion object {
        @JvmStatic
        @Implementation
        fun isDirectlyHandlingTransaction() = true
    }
}

/** Services, broadcasts, providers, pending intents and shared files of a virtual app, called as the app calls them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingActivityManagerNative::class, InTransaction::class])
class ComponentsTest {
    /**
     * Its root holds the built test APK and the photo of job5; JUnit deletes it after each test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() {
        RecordingActivityManagerNative.started.clear()
        ProcessManager.get().clearProcesses()
        // The package is installed only when absent, so a package left by an earlier test is
        // reused.
        if (!PackageManagerService.get().isPackageInstalled(PKG, 0))
            PackageManagerService.get().installPackage(TestApks.build(tmp.root, PKG, manifest = MANIFEST).path, InstallOption(), 0)
    }

    /**
     * Each of up to 50 rounds first runs what waits on Robolectric's paused main looper, then
     * waits 100 ms for an item. A missing event therefore gives null after about 5 seconds, which
     * fails the caller's assertion.
     */
    private fun <T> poll(queue: LinkedBlockingQueue<T>): T? {
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            // The return leaves poll itself, since repeat is inline.
            queue.poll(100, TimeUnit.MILLISECONDS)?.let { return it }
        }
        return null
    }

    @Test
    fun job1_servicesRunInTheAppsProcess() {
        val am = AppProcess(PKG).swapped<IActivityManager>("activity")
        val echo = Intent().setClassName(PKG, EchoService::class.java.name)
        val connected = LinkedBlockingQueue<IBinder>()
        val conn = object : IServiceConnection.Stub() {
            override fun connected(name: ComponentName, service: IBinder, dead: Boolean) {
                connected += service
            }
        }
        assertEquals(1, am.bindService(null, null, echo, null, conn, 1L, PKG, 0))
        assertSame(EchoService.binder, poll(connected))
        am.startService(null, echo, null, false, PKG, null, 0)
        assertEquals("start 1", poll(EchoService.events))
        assertSame(EchoService.binder, am.peekService(echo, null, PKG))
        // getServices takes at most 10 entries with flags 0; exactly one is expected, the echo
        // component.
        assertEquals(echo.component, am.getServices(10, 0).single().service)
        // a configuration change of the host reaches the running service
        ActivityManagerService.instance.systemReady() // the engine of an earlier test registered on its own Application
        val app = RuntimeEnvironment.getApplication()
        // The host Application gets a copy of its configuration turned to landscape, and the
        // running service must hear that change.
        app.onConfigurationChanged(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertEquals("config ${Configuration.ORIENTATION_LANDSCAPE}", poll(EchoService.events))
        am.unbindService(conn)
        // Unbinding alone must not destroy the service, because startService also started it; the
        // queue is checked at once, without idling.
        assertTrue(EchoService.events.isEmpty()) // still started
        am.stopService(null, echo, null, 0)
        assertEquals("destroy", poll(EchoService.events))
        assertTrue(am.getServices(10, 0).isEmpty())
        // stopSelf(startId) stops it only at its last start
        repeat(2) { am.startService(null, echo, null, false, PKG, null, 0) }
        // After the stop the next record counts again from 1, so two starts give 1 and 2.
        assertEquals(listOf("start 1", "start 2"), listOf(poll(EchoService.events), poll(EchoService.events)))
        // A stop with startId 1, while the last start was 2, returns true but leaves the service
        // running; only the stop with 2 destroys it. A fresh Binder serves as the token.
        assertTrue(am.stopServiceToken(echo.component, Binder(), 1))
        assertTrue(am.getServices(10, 0).isNotEmpty())
        assertTrue(am.stopServiceToken(echo.component, Binder(), 2))
        assertEquals("destroy", poll(EchoService.events))
    }

    @Test
    fun job2_broadcastsReachTheAppsReceivers() {
        val app = AppProcess(PKG)
        val am = app.swapped<IActivityManager>("activity")
        val ping = Intent("$PKG.PING")
        // The -1 is the app-op argument, AppOpsManager.OP_NONE; ordered and sticky are false, and
        // the user is 0.
        am.broadcastIntentWithFeature(null, null, ping, null, null, 0, null, null, null, null, null, -1, null, false, false, 0)
        // the system got the app's broadcast (interaction allowed), then the stub for the space's receivers
        val (original, stub) = app.calls.map { it.second!![2] as Intent }
        assertEquals(ping.action, original.action)
        assertEquals(ping.action, ProxyBroadcastRecord.create(stub).mIntent!!.action)
        RuntimeEnvironment.getApplication().sendBroadcast(stub) // the system delivers the stub to the host's receiver
        // The receiver gets an intent addressed to PingReceiver by component, not only by the
        // action of its manifest filter.
        assertEquals(ComponentName(PKG, PingReceiver::class.java.name), poll(PingReceiver.received)!!.component)
        // a registered receiver is wrapped, gets the app's own broadcast, and is unwrapped again
        val got = LinkedBlockingQueue<Intent>()
        val receiver = object : IIntentReceiver.Stub() {
            override fun performReceive(i: Intent, code: Int, d: String?, e: Bundle?, o: Boolean, s: Boolean, u: Int) {
                got += i
            }
        }
        // In registerReceiverWithFeature argument 4 is the receiver, so the system side gets a
        // wrapper in place of the app's IIntentReceiver.
        am.registerReceiverWithFeature(null, PKG, null, "r", receiver, IntentFilter(ping.action), null, 0, 0)
        val wrapper = app.calls.last().second!![4] as IIntentReceiver
        wrapper.performReceive(stub, 0, null, null, false, false, 0)
        // got is read without waiting, so the wrapper hands the stub's inner intent to the app's
        // receiver during performReceive itself.
        assertEquals(ping.action, got.poll()!!.action)
        am.unregisterReceiver(receiver)
        // Unregistering with the app's own receiver passes the same wrapper on, so the pairing
        // made at registration is still held.
        assertSame(wrapper, app.calls.last().second!![0])
    }

    @Test
    fun job3_aProviderIsFoundThroughItsSlot() {
        val app = AppProcess(PKG)
        // The fake holder carries no provider, so the provider the query below reaches must come
        // from the notes process, not from this reply.
        app.answers["getContentProvider"] = { ContentProviderHolder(ProviderInfo()) }
        val holder = app.swapped<IActivityManager>("activity").getContentProvider(null, PKG, "$PKG.notes", 0, true)
        assertTrue(app.calls.single().second!![2] as String != "$PKG.notes") // the system was asked for the slot's stub provider
        val cursor = holder.provider.query(AttributionSource.Builder(Binder.getCallingUid()).setPid(Binder.getCallingPid()).build(), Uri.parse("content://$PKG.notes/all"), null, null, null)
        assertTrue(cursor.moveToFirst())
        // Column 0 of the single row is the note that NotesProvider always returns.
        assertEquals("milk", cursor.getString(0))
    }

    @Test
    fun job3b_anAppsOwnProviderIsHeldInItsProcess() {
        val app = AppProcess(PKG) // its start installs the providers of its process
        // what the app's ContentResolver asks (Robolectric's resolver does not reach ActivityThread)
        val context = RuntimeEnvironment.getApplication()
        // The final true asks for a stable reference; OwnNotesProvider names no process of its
        // own, so it lives in the process AppProcess started.
        val provider = ActivityThread.currentActivityThread().acquireProvider(context, "$PKG.own", UserHandle.myUserId(), true)
        val cursor = provider.query(context.attributionSource, Uri.parse("content://$PKG.own/all"), null, null, null)
        assertTrue(cursor.moveToFirst())
        assertEquals("milk", cursor.getString(0))
        assertTrue(app.calls.isEmpty()) // the activity manager was not asked
    }

    @Test
    fun job1b_aServiceGoesWithItsProcess() {
        // The shared queue may still hold events of an earlier test.
        EchoService.events.clear()
        val echo = Intent().setClassName(PKG, EchoService::class.java.name)
        AppProcess(PKG).swapped<IActivityManager>("activity").startService(null, echo, null, false, PKG, null, 0)
        assertEquals("start 1", poll(EchoService.events))
        ProcessManager.get().killPackage(PKG, 0)
        // The record must be gone as soon as the process is killed; this is read from
        // ActivityManagerService directly, not through the app.
        assertTrue(ActivityManagerService.instance.getServices(PKG, 0).mRunningServiceInfoList!!.isEmpty())
        // the app starts again and starts the service: a new record in the new process
        AppProcess(PKG).swapped<IActivityManager>("activity").startService(null, echo, null, false, PKG, null, 0)
        // startId 1 again shows a new record, rather than the killed record carried on.
        assertEquals("start 1", poll(EchoService.events))
    }

    @Test
    fun job4_aPendingIntentIsReplacedAndComesBack() {
        val app = AppProcess(PKG)
        // Calls made on this sender are added to app.calls, as the later check of send shows; it
        // is also the reply the system gives.
        val sender = app.recorder(IIntentSender::class.java)
        app.answers["getIntentSenderWithFeature"] = { sender }
        val am = app.swapped<IActivityManager>("activity")
        val target = Intent().setClassName(PKG, MainActivity::class.java.name)
        am.getIntentSenderWithFeature(ActivityManager.INTENT_SENDER_ACTIVITY, PKG, null, null, null, 0, arrayOf(target), null, 0, null, 0)
        // Argument 6 of getIntentSenderWithFeature is the intents array; the system got exactly
        // one intent, a stub in place of the target.
        val stub = (app.calls.single().second!![6] as Array<*>).single() as Intent
        assertTrue(stub.component!!.className.startsWith(ProxyPendingActivity::class.java.name + "\$P"))
        assertEquals(target.component, ProxyPendingRecord.create(stub).mTarget!!.component)
        // what getPackageForIntentSender / getUidForIntentSender answer (Android before 35 asks them)
        assertEquals(PKG, ActivityManagerServiceHolder.get().getPackageForIntentSender(sender.asBinder(), 0))
        // Both answers are given for the sender the system returned: the app's package and uid
        // 10000.
        assertEquals(10000, ActivityManagerServiceHolder.get().getUidForIntentSender(sender.asBinder(), 0))
        am.sendIntentSender(null, sender, null, 0, null, null, null, null, null)
        assertEquals("send", app.calls.last().first)
        // the system fires the stub: the app's own activity starts in the space
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(stub.component!!.className) as Class<Activity>, stub).create()
        val launched = RecordingActivityManagerNative.started.poll(5, TimeUnit.SECONDS)!!
        assertEquals(target.component, ProxyActivityRecord.create(launched).mTarget!!.component)
    }

    @Test
    fun job5_anAppsFileIsSharedAsAContentUri() {
        val app = AppProcess(PKG)
        val photo = File(tmp.root, "photo.jpg").apply { writeText("jpeg") }
        val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo))
        // In IActivityTaskManager.startActivity argument 3 is the intent; -1 is the request code
        // and 0 the flags.
        app.swapped<IActivityTaskManager>("activity_task").startActivity(null, PKG, null, capture, null, null, null, -1, 0, null, null)
        val uri = (app.calls.single().second!![3] as Intent).getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", uri.scheme)
        // The file's path must not be passed on as a file: URI.
        assertFalse(uri.toString().contains("file:"))
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // The host's resolver opens the new URI and reads back the very text written to photo.jpg.
        assertEquals("jpeg", resolver.openInputStream(uri)!!.reader().readText())
        // an output the app's process maps to no file is the caller's own target and stays
        val media = Uri.parse("content://media/external/images/media/7")
        app.swapped<IActivityTaskManager>("activity_task")
            .startActivity(null, PKG, null, Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, media), null, null, null, -1, 0, null, null)
        assertEquals(media, (app.calls.last().second!![3] as Intent).getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))
    }

    companion object {
        const val PKG = "unnamed.components"
        /**
         * NotesProvider runs in the separate :notes process and OwnNotesProvider in the app's main
         * one, the split that job3 and job3b depend on. The receiver's action matches the PING
         * broadcast of job2, and MainActivity is the target of job4.
         */
        val MANIFEST = """
            <manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$PKG">
                <application>
                    <activity android:name="unnamed.activities.MainActivity" android:exported="true"/>
                    <service android:name="unnamed.activities.EchoService"/>
                    <receiver android:name="unnamed.activities.PingReceiver">
                        <intent-filter><action android:name="$PKG.PING"/></intent-filter>
                    </receiver>
                    <provider android:name="unnamed.activities.NotesProvider" android:authorities="$PKG.notes" android:process=":notes"/>
                    <provider android:name="unnamed.activities.OwnNotesProvider" android:authorities="$PKG.own"/>
                </application>
            </manifest>
        """.trimIndent()
    }
}
