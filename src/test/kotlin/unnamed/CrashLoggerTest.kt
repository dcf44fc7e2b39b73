/*
 * Tests of CrashLogger and of its installation as the default uncaught-exception handler.
 * handleCrash zips a log folder into the save folder and empties its xCrash folder; a missing log
 * folder produces no archive. The last test starts the engine with CrashFileUtils enabled and
 * always restores the previous handler.
 */
package unnamed

import com.zenvolix.lib.FCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class CrashLoggerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun crashLogsAreZippedAndTheCrashFolderCleared() {
        val logs = tmp.newFolder("logs")
        val crash = File(logs, "xCrash").apply { mkdirs() }
        File(crash, "tombstone_1.txt").writeText("boom")
        // An empty folder, to check that empty directories are kept in the archive.
        File(logs, "keep/empty").mkdirs()
        val save = File(tmp.root, "saved")

        // The reason argument is null here; the second test passes one.
        CrashLogger(logs.path, save.path).handleCrash(logs.path, null)

        val zip = save.listFiles()!!.single()
        assertTrue(zip.name.endsWith(".zip"))
        val entries = ZipFile(zip).use { z -> z.entries().toList().map { it.name }.sorted() }
        // Entry names begin with the log folder's own name, and the empty folder is stored as a
        // directory entry with a trailing slash.
        assertEquals(listOf("logs/keep/empty/", "logs/xCrash/tombstone_1.txt"), entries)
        assertFalse(File(crash, "tombstone_1.txt").exists())
    }

    @Test
    fun aMissingLogFolderLeavesNoArchive() {
        val save = File(tmp.root, "saved")
        // Not even the save folder is created when the log folder does not exist.
        CrashLogger("/no/such/dir", save.path).handleCrash("/no/such/dir", "disk full")
        assertFalse(save.exists())
    }

    @Test
    fun theEngineHandsUncaughtExceptionsToTheLogger() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        CrashFileUtils.enabled = true
        try {
            FCore.get().startUp(FCore.getContext())
            // Calls the installed handler directly, so no thread actually dies.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } finally {
            CrashFileUtils.enabled = false
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        val zip = File(FCore.getContext().filesDir, "crash").listFiles()!!.single()
        ZipFile(zip).use { z ->
            val entry = z.entries().toList().single()
            assertTrue(entry.name.startsWith("crash/xCrash/"))
            assertTrue(z.getInputStream(entry).reader().readText().contains("boom"))
        }
        // The handler's archive is written under filesDir/crash, and its source folder
        // cacheDir/crash/xCrash is left empty.
        assertEquals(0, File(FCore.getContext().cacheDir, "crash/xCrash").list()!!.size)
    }
}
