/*
 * Copies the cached jar over patch.jar when the copy is missing or its size differs; a copy of
 * equal length but other content is left as it is.
 */
package unnamed

import java.io.File

/**
 * Run in the background by the server after it loaded the cached forwarder jar [jarName]: keeps
 * the copy at `<dataDir>/patch.jar` the same as the cached jar.
 */
class CacheSaver(private val registry: ServiceStubRegistry, private val jarName: String) : (AsyncScope<*>) -> Unit {
    override fun invoke(scope: AsyncScope<*>) {
        val jar = File(registry.getCacheDir(), jarName)
        val copy = File(AppDataPaths.dataDir(), "patch.jar")
        if (jar.isFile && (!copy.isFile || copy.length() != jar.length())) {
            jar.copyTo(copy, overwrite = true)
            LogUtils.i("ServiceStubGenerate", "saved $jarName to $copy")
        }
    }
}
