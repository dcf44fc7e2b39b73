/*
 * Maps each part of the virtual file system to a File under one root, and builds every path fresh
 * from that lazily made root, so no other path is stored. Asking for the system, lib or tmp paths
 * passes their folder to FileUtils.mkdirs on every call. The data, user, external and cache paths
 * are only built, so whoever writes there must make those folders.
 */
package unnamed

import com.zenvolix.lib.FCore
import java.io.File

/**
 * Layout of the virtual file system, all under `<host data dir>/fv`:
 * - `data/user/<userId>/<package>`: a package's private data (the per-user data root is
 *   `data/user/<userId>`)
 * - `user/<userId>`: everything else of one user: `storage/Android/data/<package>` (external data)
 *   and `cache/<package>`
 * - `system/users.conf` (user table), `system/shared-user.conf` (shared-user registry),
 *   `system/location.conf` (virtual locations)
 * - `lib/org.apache.http.legacy.jar`, `tmp/` (install copies), and the generated `Classes/`,
 *   `patch.jar` at the root
 * Reached as AppDataPaths.x or AppDataPaths.instance.x.
 */
object AppDataPaths {

    /** The root; the host context is read on first use, as FCore has it by then. */
    private val root: File by lazy { File(FCore.getContext().applicationInfo.dataDir, "fv") }

    /**
     * Returns the object itself, for callers that want an instance rather than the static members.
     */
    @JvmStatic
    val instance: AppDataPaths
        get() = this

    @JvmStatic
    val dataDir: File
        get() = root

    @JvmStatic
    fun dataDir(): File = root

    /** The shared-user registry. It is a file despite the name. */
    @JvmStatic
    val settingsDir: File
        get() = File(systemDir(), "shared-user.conf")

    @JvmStatic
    fun privateDir(packageName: String, userId: Int): File = File(root, "data/user/$userId/$packageName")

    /**
     * Gives the same path as privateDir: package a.b of user 0 is <root>/data/user/0/a.b.
     */
    @JvmStatic
    fun dataDir(packageName: String, userId: Int): File = privateDir(packageName, userId)

    @JvmStatic
    fun userPath(userId: Int): File = File(root, "user/$userId")

    @JvmStatic
    fun externalDir(packageName: String, userId: Int): File =
        File(userPath(userId), "storage/Android/data/$packageName")

    /**
     * For example, package a.b of user 10 is <root>/user/10/cache/a.b, beside that user's storage
     * folder.
     */
    @JvmStatic
    fun cacheDir(packageName: String, userId: Int): File = File(userPath(userId), "cache/$packageName")

    @JvmStatic
    fun usersFile(): File = File(systemDir(), "users.conf")

    @JvmStatic
    fun locationFile(): File = File(systemDir(), "location.conf")

    /** The legacy Apache HTTP jar given to virtual apps. A file; its folder is created. */
    @JvmStatic
    fun libDir(): File = File(root, "lib").also { FileUtils.mkdirs(it) }.let { File(it, "org.apache.http.legacy.jar") }

    /** Scratch folder for APKs being installed; created when missing. */
    @JvmStatic
    fun tempDir(): File = File(root, "tmp").also { FileUtils.mkdirs(it) }

    /**
     * Every config path goes through this, so asking for users.conf or location.conf also asks for
     * the system folder.
     */
    private fun systemDir(): File = File(root, "system").also { FileUtils.mkdirs(it) }
}
