/*
 * Runs the virtual activity manager end to end under Robolectric. A shadow queues the stub intents
 * the engine asks the real system to start, and launchStub plays the system's part by launching
 * that stub in this process, where it becomes the app's activity. The tests cover launching an
 * installed APK, activity starts through swapped system services, task and lifecycle records, the
 * splash and chooser screens, the binder contract and the identity hooks. setUp clears the shared
 * queues and installs the package once. Each test also polls every stub it causes, so no later
 * test takes a stale one.
 */
package unnamed.activities

import android.Manifest
import android.app.Activity
import android.app.IActivityManager
import android.app.ActivityClient
import android.app.ActivityManager
import android.app.ActivityTaskManager
import android.app.IActivityClientController
import android.app.IActivityTaskManager
import android.app.IApplicationThread
import android.app.servertransaction.ClientTransaction
import android.app.servertransaction.LaunchActivityItem
import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.net.Uri
import android.window.ActivityWindowInfo
import com.zenvolix.lib.FCore
import com.zenvolix.lib.client.proxy.record.ProxyActivityRecord
import com.zenvolix.lib.common.pm.InstallOption
import com.zenvolix.lib.testing.TestApks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import com.zenvolix.lib.client.SplashActivity
import com.zenvolix.lib.R
import android.view.View
import android.content.pm.ResolveInfo
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowServiceManager
import com.zenvolix.lib.client.ChooseActivity
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowLoadedApk
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import unnamed.ActivityManagerServiceHolder
import unnamed.FieldAccessor
import unnamed.IFActivityManagerService
import unnamed.LaunchPreloadTest.RecordingActivityManagerNative
import unnamed.PackageManagerService
import unnamed.ProcessManager
import unnamed.ProxyBinder
import unnamed.ServiceHook
import java.util.concurrent.TimeUnit

/** The app's activities (a JVM cannot load an APK's dex: the test APK names these classes). */
open class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Records every instance created, so systemLaunches can return the activity a launch
        // produced.
        created += this
    }

    companion object {
        /**
         * Shared by all tests and cleared in setUp.
         */
        val created = ArrayList<Activity>()
    }
}

/**
 * Inherits the recording in onCreate, so a viewer launch also shows up in created.
 */
class ViewerActivity : MainActivity()

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingActivityManagerNative::class, AppApk::class, SandboxPm::class])
class ActivitiesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Read on every access rather than held, so each use gets the holder's current service.
     */
    private val am get() = ActivityManagerServiceHolder.get()

    @Before
    fun setUp() {
        // Drops stubs and activities left by a previous test, along with its virtual processes.
        RecordingActivityManagerNative.started.clear()
        MainActivity.created.clear()
        ProcessManager.get().clearProcesses()
        // Installs for user 0 only when the package is absent. The manifest declares the two
        // activities, and STYLES supplies the Shop theme.
        if (!PackageManagerService.get().isPackageInstalled(PKG, 0))
            PackageManagerService.get().installPackage(TestApks.build(tmp.root, PKG, manifest = MANIFEST, resources = STYLES).path, InstallOption(), 0)
    }

    /** The stub the virtual activity manager asked the system to start. */
    private fun stubStarted() = RecordingActivityManagerNative.started.poll(5, TimeUnit.SECONDS)!!

    /**
     * The token identifies the launched activity in the records, and callers reuse it to query
     * tasks for it.
     */
    private fun systemLaunches(stub: Intent, token: IBinder = Binder()): Activity {
        launchStub(stub, token)
        return MainActivity.created.last()
    }

    @Test
    fun job1_thePlaceholderBecomesTheAppsActivity() {
        // The launch does not create the activity directly; it ends by asking the system to start
        // a stub.
        assertTrue(FCore.get().launchApk(PKG, 0))
        val stub = stubStarted()
        val token = Binder()
        val activity = systemLaunches(stub, token)
        assertEquals(MainActivity::class.java, activity.javaClass)
        assertEquals(ComponentName(PKG, MainActivity::class.java.name), activity.intent.component)
        // A task id above 0 means the token was recorded in a task for user 0.
        assertTrue(am.getTaskForActivity(token, true, 0) > 0)
        assertEquals(activity.intent.component, am.getTasks(5, PKG, 0).single().topActivity)
        // a second user's launch of the same app is found in that user's own task
        PackageManagerService.get().installPackage(TestApks.build(tmp.root, PKG, manifest = MANIFEST, resources = STYLES).path, InstallOption(), 1)
        assertTrue(FCore.get().launchApk(PKG, 1))
        val other = Binder()
        systemLaunches(stubStarted(), other)
        assertTrue(am.getTaskForActivity(other, true, 1) > 0)
    }

    /**
     * Positional arguments of the platform call: the caller package is PKG, resultTo links the new
     * activity to its caller, the request code is -1 and the flags are 0.
     */
    private fun start(atm: IActivityTaskManager, intent: Intent, resultTo: IBinder? = null) =
        atm.startActivity(null, PKG, null, intent, null, resultTo, null, -1, 0, null, null)

    @Test
    fun job2_anAppStartsAnActivity() {
        val app = AppProcess(PKG)
        // Fetched only after AppProcess has run the hooks, so these calls pass through them.
        val atm = app.swapped<IActivityTaskManager>("activity_task")
        // one match: the virtual service starts it, here in a translucent stub
        assertEquals(0, start(atm, Intent().setClassName(PKG, "$PKG.ViewerActivity")))
        val stub = stubStarted()
        // ViewerActivity uses a translucent theme, so its stub is a nested class of the
        // transparent proxy.
        assertTrue(stub.component!!.className.startsWith("com.zenvolix.lib.client.proxy.ProxyTransparentActivity\$"))
        // The stub intent carries the real target, and ProxyActivityRecord reads it back out.
        assertEquals(ComponentName(PKG, "$PKG.ViewerActivity"), ProxyActivityRecord.create(stub).mTarget!!.component)
        // several: the chooser
        assertEquals(0, start(atm, Intent(Intent.ACTION_VIEW, Uri.parse("shop://item"))))
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ChooseActivity::class.java.name, chooser.component!!.className)
        assertEquals(0, chooser.getIntExtra("intent_user_id", -1))
        // none: the system's start
        assertTrue(app.calls.isEmpty())
        start(atm, Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")))
        assertEquals("startActivity", app.calls.single().first)
    }

    @Test
    fun job3_lifecycleAndTasksAnsweredByTheRecords() {
        val app = AppProcess(PKG)
        val atm = app.swapped<IActivityTaskManager>("activity_task")
        val acc = app.swapped<IActivityClientController>("activity_client_controller")
        val main = Binder()
        start(atm, Intent().setClassName(PKG, "$PKG.MainActivity"))
        systemLaunches(stubStarted(), main)
        val viewer = Binder()
        // Started with main as resultTo, so the viewer's calling package and activity below come
        // from main's record.
        start(atm, Intent().setClassName(PKG, "$PKG.ViewerActivity"), resultTo = main)
        systemLaunches(stubStarted(), viewer)
        assertEquals(PKG, acc.getCallingPackage(viewer))
        assertEquals(ComponentName(PKG, "$PKG.MainActivity"), acc.getCallingActivity(viewer))
        val task = acc.getTaskForActivity(main, true)
        // The viewer is not the task's root, so the root-only lookup gives -1. Without that
        // restriction it finds main's task.
        assertEquals(-1, acc.getTaskForActivity(viewer, true))
        assertEquals(task, acc.getTaskForActivity(viewer, false))
        assertEquals(ComponentName(PKG, "$PKG.ViewerActivity"), atm.getTasks(3, false, false, 0).single().topActivity)
        acc.activityResumed(main, false)
        // Resuming main moves it back to the top of the task.
        assertEquals(ComponentName(PKG, "$PKG.MainActivity"), atm.getTasks(3, false, false, 0).single().topActivity)
        acc.setTaskDescription(main, ActivityManager.TaskDescription())
        // The description is passed on to the system with its label filled from the application's
        // label, Shop.
        assertEquals("Shop", (app.calls.last().second!![1] as ActivityManager.TaskDescription).label)
        acc.finishActivity(viewer, 0, null, 0)
        // After the viewer finishes, one activity is left in the task.
        assertEquals(1, atm.getTasks(3, false, false, 0).single().numActivities)
        acc.activityDestroyed(main)
        // Destroying the last activity removes the task, so lookups for main then give -1.
        assertTrue(atm.getTasks(3, false, false, 0).isEmpty())
        assertEquals(-1, acc.getTaskForActivity(main, false))
    }

    @Test
    fun job4_aStubCreatedBeforeTheHookStartsItsTarget() {
        // The stub is polled off the queue and built directly below, so the engine's swap at
        // launch never happens.
        FCore.get().launchApk(PKG, 0)
        val stub = stubStarted()
        @Suppress("UNCHECKED_CAST")
        val placeholder = Robolectric.buildActivity(Class.forName(stub.component!!.className) as Class<Activity>, stub).create().get()
        // The stub finishes itself and starts its target through the ordinary start path.
        assertTrue(placeholder.isFinishing)
        assertEquals(ComponentName(PKG, "$PKG.MainActivity"), shadowOf(placeholder).nextStartedActivity.component)
    }

    @Test
    fun job5_theSplashShowsTheTargetsWindowOrTheLauncherView() {
        FCore.get().launchApk(PKG, 0)
        // The launch first starts the splash screen on the host application, before any stub
        // reaches the system.
        val splash = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        val themed = Robolectric.buildActivity(SplashActivity::class.java, splash).create().get()
        assertFalse(themed.isFinishing)
        // The Shop theme sets a window background, so the splash uses it for its window.
        assertNotNull(themed.window.decorView.background)
        // an app whose theme has no window background gets the launcher view
        PackageManagerService.get().installPackage(
            TestApks.build(tmp.root, PLAIN, manifest = PLAIN_MANIFEST, resources = STYLES).path, InstallOption(), 0
        )
        FCore.get().launchApk(PLAIN, 0)
        // The Plain theme sets its window background to null, so the splash shows the launcher
        // view and its icon.
        val plain = Robolectric.buildActivity(SplashActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).create().get()
        assertNotNull(plain.findViewById<View>(R.id.iv_icon)!!.background)
        repeat(2) { stubStarted() } // both launches reached the system, so no later test gets their stubs
    }

    @Test
    fun job6_theChooserLaunchesTheChosenActivity() {
        val origin = Intent(Intent.ACTION_VIEW, Uri.parse("shop://item"))
        // The chooser reads the origin intent and the user id from these extras.
        val chooser = Robolectric.buildActivity(
            ChooseActivity::class.java, Intent().putExtra("intent_origin", origin).putExtra("intent_user_id", 0)
        ).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // MainActivity and ViewerActivity both match the shop intent, so the dialog lists two
        // entries.
        assertEquals(2, dialog.listView.adapter.count)
        val chosen = (dialog.listView.adapter.getItem(1) as ResolveInfo).activityInfo.name
        shadowOf(dialog).clickOnItem(1)
        // Picking an entry launches it as usual, so a stub arrives whose target is the picked
        // activity.
        assertEquals(ComponentName(PKG, chosen), ProxyActivityRecord.create(stubStarted()).mTarget!!.component)
        assertTrue(chooser.isFinishing)
        // Without an origin intent the chooser finishes as soon as it is created.
        assertTrue(Robolectric.buildActivity(ChooseActivity::class.java, Intent()).create().get().isFinishing)
    }

    @Test
    fun theContractCarriesCallsBetweenProcesses() {
        // what an app's process holds: the binder as a remote one, its calls parceled
        val remote = IFActivityManagerService.Stub.Proxy(am.asBinder())
        val token = Binder()
        FCore.get().launchApk(PKG, 0)
        systemLaunches(stubStarted(), token)
        val main = ComponentName(PKG, "$PKG.MainActivity")
        assertEquals(main, remote.getTasks(3, PKG, 0).single().topActivity)
        assertEquals(am.getTaskForActivity(token, true, 0), remote.getTaskForActivity(token, true, 0))
        assertEquals(listOf(PKG), remote.getRunningAppProcessInfo(PKG, 0).mAppProcessInfoList!!.map { it.processName })
        // Gives null for the activity that launchApk started.
        assertEquals(null, remote.getCallingPackage(token, 0))
        assertEquals(0, remote.startActivities(0, arrayOf(Intent().setComponent(main)), null, null, null)) // an Intent[] arrives typed
        assertEquals(main, ProxyActivityRecord.create(stubStarted()).mTarget!!.component)
        // MainActivity has no translucent theme, so its stub is a nested class of the plain proxy
        // activity.
        val stub = remote.proxyComponent(main, 0)
        assertTrue(stub.className.startsWith("com.zenvolix.lib.client.proxy.ProxyActivity\$"))
    }

    @Test
    fun job7_identityAnswersOfTheActivityManagerHooks() {
        val app = AppProcess(PKG)
        val am = app.swapped<IActivityManager>("activity")
        // The hooks answer these calls inside the app's process, and the last assertion checks
        // that none of them reached the recorded service.
        assertEquals(0, am.currentUser.id)
        assertEquals(listOf(PKG), am.runningAppProcesses.map { it.processName })
        assertEquals(0, am.checkPermission("android.permission.GET_ACCOUNTS", 1, 10000)) // always granted
        assertEquals(-1, am.checkPermission(Manifest.permission.CAMERA, 1, 10000)) // the app does not ask for it
        assertEquals(-1, am.checkPermission(Manifest.permission.INTERNET, 1, 10000)) // the host does not hold it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
        assertEquals(0, am.checkPermission(Manifest.permission.INTERNET, 1, 10000))
        assertTrue(am.getHistoricalProcessExitReasons(PKG, 0, 0, 0).list.isEmpty())
        assertTrue(am.clearApplicationUserData(PKG, false, null, 0))
        am.handleApplicationCrash(null, null)
        assertTrue(app.calls.isEmpty()) // none of these reached the system
    }

    companion object {
        /**
         * A second package that uses the same activity class by its fully qualified name, since
         * its package differs from the class's package.
         */
        const val PLAIN = "unnamed.activities.plain"
        val PLAIN_MANIFEST = """
            <manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$PLAIN">
                <application android:theme="@style/Plain">
                    <activity android:name="unnamed.activities.MainActivity" android:exported="true">
                        <intent-filter>
                            <action android:name="android.intent.action.MAIN"/>
                            <category android:name="android.intent.category.LAUNCHER"/>
                        </intent-filter>
                    </activity>
                </application>
            </manifest>
        """.trimIndent()
        /**
         * Shop gives windows a background color, while Plain sets none; job5 relies on this
         * difference.
         */
        val STYLES = mapOf(
            "values/styles.xml" to """<resources><color name="shop_bg">#ff3366cc</color>
                <style name="Shop"><item name="android:windowBackground">@color/shop_bg</item></style>
                <style name="Plain"><item name="android:windowBackground">@null</item></style></resources>"""
        )
        /**
         * Matches the Kotlin package, so the manifest's ".MainActivity" resolves to the classes
         * above.
         */
        const val PKG = "unnamed.activities"
        /**
         * INTERNET is requested for the permission checks in job7. The Shop label feeds the task
         * description. Both activities take shop VIEW intents so the chooser has two entries, and
         * the viewer is translucent.
         */
        val MANIFEST = """
            <manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$PKG">
                <uses-permission android:name="android.permission.INTERNET"/>
                <application android:label="Shop" android:theme="@style/Shop">
                    <activity android:name=".MainActivity" android:exported="true">
                        <intent-filter>
                            <action android:name="android.intent.action.MAIN"/>
                            <category android:name="android.intent.category.LAUNCHER"/>
                        </intent-filter>
                        <intent-filter>
                            <action android:name="android.intent.action.VIEW"/>
                            <category android:name="android.intent.category.DEFAULT"/>
                            <data android:scheme="shop"/>
                        </intent-filter>
                    </activity>
                    <activity android:name=".ViewerActivity" android:theme="@android:style/Theme.Translucent">
                        <intent-filter>
                            <action android:name="android.intent.action.VIEW"/>
                            <category android:name="android.intent.category.DEFAULT"/>
                            <data android:scheme="shop"/>
                        </intent-filter>
                    </activity>
                </application>
            </manifest>
        """.trimIndent()
    }
}
