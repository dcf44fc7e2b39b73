package unnamed

import com.zenvolix.lib.FCore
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

/** FCore's background launch and preload, through the virtual activity manager's binder. */
@RunWith(RobolectricTestRunner::class)
class LaunchPreloadTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun install(pkg: String) =
        PackageManagerService.get().installPackage(TestApks.build(tmp.root, pkg).path, InstallOption(), 0)

    private fun <T> waitFor(get: () -> T?): T? {
        repeat(100) { get()?.let { return it }; Thread.sleep(50) }
        return null
    }

    @Test
    fun launchApkStartsTheAppProcessAndRecordsTheLaunch() {
        install("com.demo.notes")
        assertFalse(FCore.get().launchApk("com.demo.absent", 0))
        assertTrue(FCore.get().launchApk("com.demo.notes", 0))
        assertNotNull(waitFor { ProcessManager.get().findProcess("com.demo.notes", "com.demo.notes", 0) })
        assertEquals(listOf("com.demo.notes" to 0), LaunchCounter.topLaunches(1))
    }

    @Test
    fun startUpPreloadsTheMostRecentlyLaunchedApps() {
        install("com.demo.mail")
        LaunchCounter.recordLaunch("com.demo.mail", 0)
        FCore.get().startUp(FCore.getContext())
        assertNotNull(waitFor { ProcessManager.get().findProcess("com.demo.mail", "com.demo.mail", 0) })
    }
}
