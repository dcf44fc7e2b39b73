/*
 * Holds a process-wide flag that nothing here reads or writes, and a cleaner that recursively
 * deletes the whole Classes folder under the data dir.
 */
package unnamed

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** State of the forwarder generation (ServiceStubRegistry). */
object ClassCacheManager {
    /** Set when this process generates the forwarders instead of loading the cached jar. */
    @JvmField
    val isGenerating = AtomicBoolean(false)

    val classCache = ClassCache

    /** The class-reference sources of the last generation (ClassRefGenerator writes them anew). */
    object ClassCache {
        fun clearAll() {
            File(AppDataPaths.dataDir(), "Classes").deleteRecursively()
        }
    }
}
