/*
 * Wraps java.io.File for the recursive delete and copy used elsewhere; deleteDir and delete are
 * aliases of deleteFile, and copyFile is an alias of copy. Copies replace whatever they meet: a
 * file where a folder must go is deleted, and so is a folder where a file must go, before writing.
 */
package unnamed

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * File helpers of the virtual file system. Deletes go through whole trees but never into a
 * directory reached through a symbolic link: only the link itself is removed.
 */
object FileUtils {

    @JvmStatic
    fun exists(path: String): Boolean = File(path).exists()

    /** Creates dir and its parents when missing; true when it is a directory afterwards. */
    @JvmStatic
    fun mkdirs(dir: File): Boolean = dir.isDirectory || dir.mkdirs()

    /** The whole content of file; throws when it is missing or a directory. */
    @JvmStatic
    fun readFile(file: File): ByteArray = file.readBytes()

    /** Deletes file, or a directory with everything in it. True when nothing is left. */
    @JvmStatic
    fun deleteFile(file: File): Boolean {
        if (file.isDirectory && !isSymlink(file)) {
            // listFiles returns null on an I/O error; the children then stay, and the final delete
            // of the folder fails.
            file.listFiles()?.forEach { deleteFile(it) }
        }
        // A path that was already missing also counts as deleted.
        return file.delete() || !file.exists()
    }

    @JvmStatic
    fun deleteDir(dir: File): Boolean = deleteFile(dir)

    @JvmStatic
    fun delete(file: File): Boolean = deleteFile(file)

    /**
     * Copies a file or a whole directory tree from src to dest, overwriting what is there. A
     * missing src copies nothing.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copy(src: File, dest: File) {
        if (src.isDirectory) {
            // A plain file where the folder should be is removed so that mkdirs can create the
            // folder.
            if (dest.exists() && !dest.isDirectory) deleteFile(dest)
            mkdirs(dest)
            src.listFiles()?.forEach { copy(it, File(dest, it.name)) }
        } else if (src.exists()) {
            copy(src.inputStream(), dest)
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun copyFile(src: File, dest: File) = copy(src, dest)

    /** Writes the whole stream to dest (replacing it, creating its folder) and closes the stream. */
    @JvmStatic
    @Throws(IOException::class)
    fun copy(input: InputStream, dest: File) {
        // use closes the input stream even when writing fails.
        input.use {
            if (dest.isDirectory) deleteFile(dest)
            dest.parentFile?.let { parent -> mkdirs(parent) }
            dest.outputStream().use { out -> input.copyTo(out) }
        }
    }

    /** Closes each non-null closeable, ignoring errors. */
    @JvmStatic
    fun closeAll(vararg closeables: Closeable?) {
        for (c in closeables) {
            try {
                c?.close()
            } catch (ignored: Exception) {
            }
        }
    }

    /** True when file is a link: its path with a resolved parent differs from its real path. */
    private fun isSymlink(file: File): Boolean = try {
        // Only the parent is resolved, so a link further up the path does not count; /a/link
        // pointing to /b resolves to /b against the absolute /a/link.
        val inCanonicalDir = file.parentFile?.let { File(it.canonicalFile, file.name) } ?: file
        inCanonicalDir.canonicalFile != inCanonicalDir.absoluteFile
    } catch (e: IOException) {
        // A path that cannot be resolved counts as no link.
        false
    }
}
