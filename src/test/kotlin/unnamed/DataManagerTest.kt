/*
 * Tests of exporting and importing a virtual app's data through the "data_manager" binder. An
 * export zips the app's private and external data together with its app.data entry; an import
 * restores it into a fresh install of the same package. Failing imports must report the matching
 * error string and leave the existing data as it was. archive() reuses the app.data of the export
 * at zip, so it can only run after an export.
 */
package unnamed

import android.accounts.Account
import com.zenvolix.lib.FCore
import com.zenvolix.lib.R
import com.zenvolix.lib.common.pm.InstallOption
import com.zenvolix.lib.system.server.accounts.FAccount
import com.zenvolix.lib.testing.TestApks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** Export and import of a virtual app's data through the "data_manager" binder the engine registers. */
@RunWith(RobolectricTestRunner::class)
class DataManagerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A new proxy is made on every access, from the binder the engine registered as
     * "data_manager".
     */
    private val data get() = DataManagerInterface.DataManagerStub.DataManagerProxy(FCore.get().getService("data_manager")!!)
    private val pms get() = PackageManagerService.get() as PackageManagerService
    /**
     * Both files belong to user 0, whose data the tests export and import.
     */
    private val prefs get() = File(AppDataPaths.privateDir(PKG, 0), "shared_prefs/a.xml")
    private val external get() = File(AppDataPaths.externalDir(PKG, 0), "files/b.txt")
    private val zip get() = File(tmp.root, "app.zip")

    private fun install() = assertTrue(pms.installPackage(TestApks.build(tmp.root, PKG).path, InstallOption(), 0).success)

    private fun write(file: File, text: String) = file.apply { parentFile!!.mkdirs() }.writeText(text)

    private fun account(name: String, pkg: String) = FAccount().apply { account = Account(name, "com.t"); packageName = pkg }

    /**
     * Results are compared with the app's own error strings.
     */
    private fun error(id: Int) = FCore.getContext().getString(id)

    /** An archive with the export's app.data and [entries] of one byte each. */
    private fun archive(name: String, vararg entries: String) = File(tmp.root, name).also { file ->
        ZipOutputStream(file.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("app.data"))
            // Copies app.data from the export at zip, so an archive can only be built after an
            // export has written that file.
            ZipFile(zip).use { it.getInputStream(it.getEntry("app.data")).copyTo(out) }
            for (entry in entries) {
                out.putNextEntry(ZipEntry(entry))
                // Each extra entry holds a single byte, so "private/x" is written as a file.
                out.write(1)
            }
        }
    }

    @Test
    fun dataAndAccountsExportedAndImportedIntoAFreshInstall() {
        install()
        write(prefs, "v1")
        write(external, "two")
        File(AppDataPaths.privateDir(PKG, 0), "empty").mkdirs()
        val accounts = AccountManagerService.instance
        // One account belongs to PKG and one to another package; after the import both are
        // expected in the store.
        accounts.getUserAccounts(0).accounts += listOf(account("ann", PKG), account("bob", "com.other"))
        accounts.save()
        assertEquals(error(R.string.not_install_app), data.exportAppData(0, "com.absent", zip.path).message)
        assertTrue(data.exportAppData(0, PKG, zip.path).success)

        // The uninstall removes the private data (checked after the reinstall), while the external
        // file written afterwards must be replaced by the import.
        pms.uninstallPackageAsUser(PKG, 0)
        write(external, "changed")
        install()
        assertFalse(prefs.exists())
        val imported = data.importAppData(0, zip.path)

        assertTrue(imported.message, imported.success)
        assertEquals("v1", prefs.readText())
        assertEquals("two", external.readText())
        assertTrue(File(AppDataPaths.privateDir(PKG, 0), "empty").isDirectory)
        accounts.systemReady() // read again from the saved store
        assertEquals(listOf("ann", "bob"), accounts.getUserAccounts(0).accounts.map { it.account.name }.sorted())
    }

    @Test
    fun aBrokenOrEscapingArchiveIsRefusedAndTheDataKept() {
        install()
        write(prefs, "v1")
        assertTrue(data.exportAppData(0, PKG, zip.path).success)
        // Changed after the export, so the checks below can tell kept data from restored data.
        prefs.writeText("v2")

        val junk = File(tmp.root, "junk.zip").apply { writeText("junk") }
        // A file that is not a zip fails while parsing, before anything is extracted.
        assertEquals(error(R.string.parse_data_error), data.importAppData(0, junk.path).message)

        // The entry would resolve two levels above the private folder; it is refused and nothing
        // is created there.
        val escaping = archive("escaping.zip", "private/../../evil")
        assertEquals(error(R.string.decompression_error), data.importAppData(0, escaping.path).message)
        assertFalse(File(AppDataPaths.privateDir(PKG, 0), "../../evil").exists())

        // the entry's deflate data gets an invalid block type: extraction fails after a.xml was opened
        val bytes = zip.readBytes()
        val name = "private/shared_prefs/a.xml".toByteArray()
        // The first match is the entry's local header, since local headers come before the central
        // directory.
        val at = (0..bytes.size - name.size).first { bytes.copyOfRange(it, it + name.size).contentEquals(name) }
        // In a local header the two bytes before the name hold the extra-field length (low byte
        // first), so name + extra skips to the first compressed byte; 0xff sets that deflate
        // block's type bits to 11, a reserved type.
        bytes[at + name.size + (bytes[at - 2].toInt() and 0xff) + (bytes[at - 1].toInt() and 0xff shl 8)] = 0xff.toByte()
        val corrupt = File(tmp.root, "corrupt.zip").apply { writeBytes(bytes) }
        assertEquals(error(R.string.decompression_error), data.importAppData(0, corrupt.path).message)
        // The failed import leaves the data as it was before the import.
        assertEquals("v2", prefs.readText())

        // "x/y" cannot be written once "x" is a file: what was extracted before it goes too
        val partial = archive("partial.zip", "private/new.txt", "private/x", "private/x/y")
        assertEquals(error(R.string.decompression_error), data.importAppData(0, partial.path).message)
        // Files extracted earlier in a failed import are removed.
        assertFalse(File(AppDataPaths.privateDir(PKG, 0), "new.txt").exists())
        assertEquals("v2", prefs.readText())
    }

    companion object {
        const val PKG = "com.demo.notes"
    }
}
