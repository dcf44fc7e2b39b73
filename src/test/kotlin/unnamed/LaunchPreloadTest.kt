/*
 * Exercises FCore.launchApk and FCore.startUp under Robolectric, with the system activity manager
 * replaced by a shadow that queues every intent passed to startActivity. Packages are built from
 * test APKs and installed through PackageManagerService. Each test then polls ProcessManager until
 * the virtual app's process appears, because launching and preloading finish off the calling
 * thread. The launch test also checks the recorded launch count, and that the intent handed to the
 * system names a proxy stub activity whose record carries the real package.
 */
package unnamed

import android.app.IActivityManager
import android.content.Intent
import com.zenvolix.lib.FCore
import com.zenvolix.lib.client.proxy.record.ProxyActivityRecord
import com.zenvolix.lib.common.pm.InstallOption
import com.zenvolix.lib.testing.TestApks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** FCore's background launch and preload, through the virtual activity manager's binder. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LaunchPreloadTest.RecordingActivityManagerNative::class])
class LaunchPreloadTest {
    /** The system's IActivityManager as the library reads it: records the intents it is asked to start. */
    @Implements(className = "android.app.ActivityManagerNative", isInAndroidSdk = false)
    class RecordingActivityManagerNative {
        companion object {
            /**
             * Shared by every test in the JVM, including ServicesTest, which clears it before
             * polling. It is a blocking queue so a test can wait for an intent added from another
             * thread.
             */
            val started = LinkedBlockingQueue<Intent>()
            private val manager = Proxy.newProxyInstance(
                IActivityManager::class.java.classLoader, arrayOf(IActivityManager::class.java)
            ) { _, method, args ->
                if (method.name == "startActivity") started.add(args!!.first { it is Intent } as Intent)
                // All other calls are ignored. Methods with a primitive int return get 0, because
                // a Java proxy that returns null for a primitive return type throws; the rest get
                // null.
                if (method.returnType == Int::class.javaPrimitiveType) 0 else null
            }

            @JvmStatic
            @Implementation
            fun getDefault(): IActivityManager = manager as IActivityManager
        }
    }

    @get:Rule
    val tmp = TemporaryFolder()

    private fun install(pkg: String) =
        PackageManagerService.get().installPackage(TestApks.build(tmp.root, pkg).path, InstallOption(), 0)

    private fun <T> waitFor(get: () -> T?): T? {
        // Up to 100 tries 50 ms apart, about five seconds, returning the first non-null value or
        // null if none comes.
        repeat(100) { get()?.let { return it }; Thread.sleep(50) }
        return null
    }

    @Test
    fun launchApkStartsTheAppProcessAndRecordsTheLaunch() {
        install("com.demo.notes")
        // A package that was never installed is refused.
        assertFalse(FCore.get().launchApk("com.demo.absent", 0))
        assertTrue(FCore.get().launchApk("com.demo.notes", 0))
        assertNotNull(waitFor { ProcessManager.get().findProcess("com.demo.notes", "com.demo.notes", 0) })
        assertEquals(listOf("com.demo.notes" to 0), LaunchCounter.topLaunches(1))
        val stub = RecordingActivityManagerNative.started.poll(5, TimeUnit.SECONDS)!!
        assertEquals("com.zenvolix.lib.client.proxy.ProxyActivity\$StandardP0_0", stub.component!!.className)
        assertEquals("com.demo.notes", ProxyActivityRecord.create(stub).mActivityInfo!!.packageName)
    }

    @Test
    fun startUpPreloadsTheMostRecentlyLaunchedApps() {
        install("com.demo.mail")
        // One recorded launch is enough for startUp to preload the package's process.
        LaunchCounter.recordLaunch("com.demo.mail", 0)
        FCore.get().startUp(FCore.getContext())
        assertNotNull(waitFor { ProcessManager.get().findProcess("com.demo.mail", "com.demo.mail", 0) })
    }
}
