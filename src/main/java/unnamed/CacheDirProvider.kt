/*
 * Creates and returns a cache subdirectory named from FCore's version and the SDK level, for
 * example 3_33.
 */
package unnamed

import android.os.Build

import com.zenvolix.lib.FCore

import java.io.File

internal object CacheDirProvider : () -> File {
    override fun invoke(): File {
        val versionedDir = File(FCore.get().context.cacheDir, "${FCore.get().version}_${Build.VERSION.SDK_INT}")
        FileUtils.mkdirs(versionedDir)
        return versionedDir
    }
}
