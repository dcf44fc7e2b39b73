/*
 * Supplies the class loader that holds the generated service stubs. It either builds a fresh jar
 * through ServiceStubRegistry or loads the jar whose name DexMakerConfig recorded from the
 * registry's cache directory. On a cached load inside the server, it also starts a CacheSaver
 * task. Any failure deletes the whole cache directory, so the next start finds no jar and
 * regenerates.
 */
package unnamed

import com.android.dx.DexMaker
import com.zenvolix.lib.FCore

import java.io.File

private const val TAG = "ServiceStubGenerate"

internal object ClassLoaderProvider : () -> ClassLoader {
    override fun invoke(): ClassLoader {
        val dexMaker = DexMaker()
        val jarName = DexMakerConfig.jarName
        val parentRegistry = ServiceStubRegistry
        val cachedJar = File(parentRegistry.getCacheDir(), jarName)
        var result: ClassLoader? = null
        try {
            when {
                // && binds tighter than ||. The code regenerates when running in the server with no
                // recorded name, or when the cached file is missing or empty. Otherwise it loads
                // from the cache.
                FCore.isServer && jarName.isBlank() || !(cachedJar.isFile && cachedJar.length() > 0) -> {
                    LogUtils.i(TAG, "generate classloader")
                    // Marks generation as in progress and empties the class cache before new stubs
                    // are declared.
                    ClassCacheManager.isGenerating.set(true)
                    ClassCacheManager.classCache.clearAll()
                    result = parentRegistry.createClassLoader()
                }

                else -> {
                    LogUtils.i(TAG, "use cache ${cachedJar.absolutePath}")
                    result = dexMaker.load(parentRegistry.javaClass.classLoader, parentRegistry.getCacheDir(), jarName)
                    if (FCore.isServer) {
                        LogUtils.runTask(null, CacheSaver(parentRegistry, jarName))
                    }
                }
            }
        } catch (e: Throwable) {
            // Removes every cached jar, including a partly written one, so that a later run cannot
            // load it.
            parentRegistry.getCacheDir().absoluteFile.deleteRecursively()
            LogUtils.e(TAG, "generateAndLoad fail.", e)
        }
        return result!!
    }
}
