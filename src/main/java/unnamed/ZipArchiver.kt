/*
 * Writes files and folders into a zip and extracts selected parts of one, reporting success as a
 * boolean. Any exception is logged and turns into false, which can leave an archive or an
 * extraction only partly written.
 */
package unnamed

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** Zip archives of files and folders (the data manager's export and import). */
object ZipArchiver {
    private const val TAG = "ZipArchiver"

    /**
     * To compress: [sourcePath] is a file or folder on disk and [targetPath] its name in the archive
     * (a folder's content goes under "targetPath/"; none: the file's or folder's own name). To
     * decompress: [sourcePath] is a prefix of entry names and [targetPath] the folder they go to.
     */
    data class ZipEntrySpec(val sourcePath: String, val targetPath: String? = null)

    /** Writes every spec into zipFile, empty folders as folder entries; a missing source adds nothing. */
    fun compress(inputFiles: List<ZipEntrySpec>, zipFile: String): Boolean = try {
        /**
         * use closes the stream, which also finishes the archive, even when a spec throws.
         */
        ZipOutputStream(FileOutputStream(zipFile)).use { zip ->
            for (spec in inputFiles) {
                val source = File(spec.sourcePath)
                // With no target name, a file a.txt is stored as a.txt, and a folder data as
                // entries data/<relative path>.
                val name = spec.targetPath ?: source.name
                if (source.isFile) put(zip, name, source)
                // Each relative path from listRelativePaths becomes an entry under the folder's
                // name. A path ending in / becomes an empty folder entry through put.
                if (source.isDirectory) CrashFileUtils.listRelativePaths(source).forEach { put(zip, "$name/$it", File(source, it)) }
            }
        }
        true
    } catch (e: Exception) {
        LogUtils.error(TAG, "compress $zipFile", e)
        false
    }

    /** Extracts the entries under each spec's prefix into its folder, overwriting what is there. */
    fun decompress(filesPaths: List<ZipEntrySpec>, zipFile: String): Boolean = try {
        ZipFile(zipFile).use { zip ->
            for (entry in zip.entries()) {
                // An entry that matches several prefixes is extracted once for each matching spec.
                for (spec in filesPaths.filter { entry.name.startsWith(it.sourcePath) }) {
                    // The prefix is cut off the entry name: with prefix data/ and target /x, the
                    // entry data/a/b.txt goes to /x/a/b.txt.
                    val dest = File(spec.targetPath, entry.name.substring(spec.sourcePath.length))
                    if (entry.isDirectory) FileUtils.mkdirs(dest) else FileUtils.copy(zip.getInputStream(entry), dest)
                }
            }
        }
        true
    } catch (e: Exception) {
        LogUtils.error(TAG, "decompress $zipFile", e)
        false
    }

    private fun put(zip: ZipOutputStream, name: String, file: File) {
        zip.putNextEntry(ZipEntry(name))
        // A name ending in / is a folder entry, so it gets no content.
        if (!name.endsWith("/")) file.inputStream().use { it.copyTo(zip) }
        zip.closeEntry()
    }
}
