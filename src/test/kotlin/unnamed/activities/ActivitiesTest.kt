package unnamed.activities

import android.app.Activity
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
        created += this
    }

    companion object {
        val created = ArrayList<Activity>()
    }
}

class ViewerActivity : MainActivity()

/**
 * The system's side of loading a virtual app's APK under Robolectric: its class loader is the
 * class path (ShadowLoadedApk's), and the system's package manager answers for it.
 */
@Implements(className = "android.app.LoadedApk", isInAndroidSdk = false)
class AppApk : ShadowLoadedApk() {
    @RealObject
    lateinit var real: Any

    @ForType(className = "android.app.LoadedApk")
    interface Direct_ {
        @Direct
        fun initializeJavaContextClassLoader()
    }

    @Implementation
    protected fun initializeJavaContextClassLoader() {
        runCatching { reflector(Direct_::class.java, real).initializeJavaContextClassLoader() }
    }
}

@Implements(value = android.app.ApplicationPackageManager::class, isInAndroidSdk = false)
class SandboxPm : ShadowApplicationPackageManager() {
    @Implementation
    fun getSdkSandboxPackageName(): String = "com.android.sdksandbox"
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingActivityManagerNative::class, AppApk::class, SandboxPm::class])
class ActivitiesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val am get() = ActivityManagerServiceHolder.get()

    @Before
    fun setUp() {
        FieldAccessor.of(ServiceHook.get()).field("swapped").get<MutableSet<String>>().clear()
        RecordingActivityManagerNative.started.clear()
        MainActivity.created.clear()
        ProcessManager.get().clearProcesses()
        if (!PackageManagerService.get().isPackageInstalled(PKG, 0))
            PackageManagerService.get().installPackage(TestApks.build(tmp.root, PKG, manifest = MANIFEST, resources = STYLES).path, InstallOption(), 0)
    }

    /** The stub the virtual activity manager asked the system to start. */
    private fun stubStarted() = RecordingActivityManagerNative.started.poll(5, TimeUnit.SECONDS)!!

    /** What the system does with a stub it was asked to start: it launches it in the app's process. */
    private fun systemLaunches(stub: Intent, token: IBinder = Binder()): Activity {
        val info = FCore.get().packageManager.getActivityInfo(stub.component!!, 0)
        val config = Configuration(FCore.getContext().resources.configuration)
        val item = LaunchActivityItem.obtain(
            token, stub, 0, info, config, Configuration(), 0, null, null, 0, null, null, null, null, null, true,
            null, Binder(), null, Binder(), false, Binder(), Binder(), ActivityWindowInfo()
        )
        val at = android.app.ActivityThread.currentActivityThread()
        val thread = at.javaClass.getMethod("getApplicationThread").invoke(at) as IApplicationThread
        val transaction = ClientTransaction.obtain(thread)
        transaction.addTransactionItem(item)
        thread.scheduleTransaction(transaction)
        shadowOf(Looper.getMainLooper()).idle()
        return MainActivity.created.last()
    }

    @Test
    fun job1_thePlaceholderBecomesTheAppsActivity() {
        assertTrue(FCore.get().launchApk(PKG, 0))
        val stub = stubStarted()
        val token = Binder()
        val activity = systemLaunches(stub, token)
        assertEquals(MainActivity::class.java, activity.javaClass)
        assertEquals(ComponentName(PKG, MainActivity::class.java.name), activity.intent.component)
        assertTrue(am.getTaskForActivity(token, true, 0) > 0)
        assertEquals(activity.intent.component, am.getTasks(5, PKG, 0).single().topActivity)
    }

    private val calls = ArrayList<Pair<String, Array<Any?>?>>()

    /** A system service that records its calls. */
    private fun <T> recorder(cls: Class<T>): T {
        val binder = Binder()
        val proxy = Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { _, m, a ->
            when {
                m.name == "asBinder" -> binder
                else -> {
                    calls += m.name to a
                    when (m.returnType) { Int::class.javaPrimitiveType -> 0; Boolean::class.javaPrimitiveType -> true; else -> null }
                }
            }
        }
        binder.attachInterface(proxy as IInterface, cls.name)
        return cls.cast(proxy)
    }

    /** The app's process, its binder calls made from [pid], with its system services swapped. */
    private fun app(pid: Int = 1000) {
        ActivityClient.setActivityClientController(recorder(IActivityClientController::class.java))
        ShadowServiceManager.addBinderService("activity_task", IActivityTaskManager::class.java, recorder(IActivityTaskManager::class.java))
        ProcessManager.get().startProcess(PKG, PKG, 10000, 0, 0)!!.pid = pid
        ShadowBinder.setCallingPid(pid)
        ServiceHook.get().setup()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> swapped(name: String): T =
        (FieldAccessor.on(Class.forName("android.os.ServiceManager")).field("sCache").get<Map<String, IBinder>>()[name] as ProxyBinder).interfaceProxy as T

    private fun start(atm: IActivityTaskManager, intent: Intent, resultTo: IBinder? = null) =
        atm.startActivity(null, PKG, null, intent, null, resultTo, null, -1, 0, null, null)

    @Test
    fun job2_anAppStartsAnActivity() {
        app()
        val atm = swapped<IActivityTaskManager>("activity_task")
        // one match: the virtual service starts it, here in a translucent stub
        assertEquals(0, start(atm, Intent().setClassName(PKG, "$PKG.ViewerActivity")))
        val stub = stubStarted()
        assertTrue(stub.component!!.className.startsWith("com.zenvolix.lib.client.proxy.ProxyTransparentActivity\$"))
        assertEquals(ComponentName(PKG, "$PKG.ViewerActivity"), ProxyActivityRecord.create(stub).mTarget!!.component)
        // several: the chooser
        assertEquals(0, start(atm, Intent(Intent.ACTION_VIEW, Uri.parse("shop://item"))))
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ChooseActivity::class.java.name, chooser.component!!.className)
        assertEquals(0, chooser.getIntExtra("intent_user_id", -1))
        // none: the system's start
        assertTrue(calls.isEmpty())
        start(atm, Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")))
        assertEquals("startActivity", calls.single().first)
    }

    @Test
    fun job3_lifecycleAndTasksAnsweredByTheRecords() {
        app()
        val atm = swapped<IActivityTaskManager>("activity_task")
        val acc = swapped<IActivityClientController>("activity_client_controller")
        val main = Binder()
        start(atm, Intent().setClassName(PKG, "$PKG.MainActivity"))
        systemLaunches(stubStarted(), main)
        val viewer = Binder()
        start(atm, Intent().setClassName(PKG, "$PKG.ViewerActivity"), resultTo = main)
        systemLaunches(stubStarted(), viewer)
        assertEquals(PKG, acc.getCallingPackage(viewer))
        assertEquals(ComponentName(PKG, "$PKG.MainActivity"), acc.getCallingActivity(viewer))
        val task = acc.getTaskForActivity(main, true)
        assertEquals(-1, acc.getTaskForActivity(viewer, true))
        assertEquals(task, acc.getTaskForActivity(viewer, false))
        assertEquals(ComponentName(PKG, "$PKG.ViewerActivity"), atm.getTasks(3, false, false, 0).single().topActivity)
        acc.activityResumed(main, false)
        assertEquals(ComponentName(PKG, "$PKG.MainActivity"), atm.getTasks(3, false, false, 0).single().topActivity)
        acc.setTaskDescription(main, ActivityManager.TaskDescription())
        assertEquals("Shop", (calls.last().second!![1] as ActivityManager.TaskDescription).label)
        acc.finishActivity(viewer, 0, null, 0)
        assertEquals(1, atm.getTasks(3, false, false, 0).single().numActivities)
        acc.activityDestroyed(main)
        assertTrue(atm.getTasks(3, false, false, 0).isEmpty())
        assertEquals(-1, acc.getTaskForActivity(main, false))
    }

    @Test
    fun job4_aStubCreatedBeforeTheHookStartsItsTarget() {
        FCore.get().launchApk(PKG, 0)
        val stub = stubStarted()
        @Suppress("UNCHECKED_CAST")
        val placeholder = Robolectric.buildActivity(Class.forName(stub.component!!.className) as Class<Activity>, stub).create().get()
        assertTrue(placeholder.isFinishing)
        assertEquals(ComponentName(PKG, "$PKG.MainActivity"), shadowOf(placeholder).nextStartedActivity.component)
    }

    @Test
    fun job5_theSplashShowsTheTargetsWindowOrTheLauncherView() {
        FCore.get().launchApk(PKG, 0)
        val splash = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        val themed = Robolectric.buildActivity(SplashActivity::class.java, splash).create().get()
        assertFalse(themed.isFinishing)
        assertNotNull(themed.window.decorView.background)
        // an app whose theme has no window background gets the launcher view
        PackageManagerService.get().installPackage(
            TestApks.build(tmp.root, PLAIN, manifest = PLAIN_MANIFEST, resources = STYLES).path, InstallOption(), 0
        )
        FCore.get().launchApk(PLAIN, 0)
        val plain = Robolectric.buildActivity(SplashActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).create().get()
        assertNotNull(plain.findViewById<View>(R.id.iv_icon)!!.background)
    }

    @Test
    fun job6_theChooserLaunchesTheChosenActivity() {
        val origin = Intent(Intent.ACTION_VIEW, Uri.parse("shop://item"))
        val chooser = Robolectric.buildActivity(
            ChooseActivity::class.java, Intent().putExtra("intent_origin", origin).putExtra("intent_user_id", 0)
        ).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(2, dialog.listView.adapter.count)
        val chosen = (dialog.listView.adapter.getItem(1) as ResolveInfo).activityInfo.name
        shadowOf(dialog).clickOnItem(1)
        assertEquals(ComponentName(PKG, chosen), ProxyActivityRecord.create(stubStarted()).mTarget!!.component)
        assertTrue(chooser.isFinishing)
        assertTrue(Robolectric.buildActivity(ChooseActivity::class.java, Intent()).create().get().isFinishing)
    }

    companion object {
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
        val STYLES = mapOf(
            "values/styles.xml" to """<resources><color name="shop_bg">#ff3366cc</color>
                <style name="Shop"><item name="android:windowBackground">@color/shop_bg</item></style>
                <style name="Plain"><item name="android:windowBackground">@null</item></style></resources>"""
        )
        const val PKG = "unnamed.activities"
        val MANIFEST = """
            <manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$PKG">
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
