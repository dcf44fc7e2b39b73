package unnamed

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.AssetManager
import android.content.res.Resources

import com.zenvolix.mirror.android.content.res.AssetManagerContext
import com.zenvolix.mirror.android.content.res.AssetManagerStatic

import top.niunaijun.blackreflection.BlackReflection

class PluginResourcesFactory {
    /**
     * Returns null when no package settings, or no parsed package in them, exist for the package.
     * Otherwise it builds Resources over a new AssetManager holding only the package's code path,
     * using the context's display metrics and configuration.
     */
    fun createResources(context: Context, appInfo: ApplicationInfo): Resources? {
        return PackageManagerService.get().getPackageSettings(appInfo.packageName)?.pkg?.let { pkg ->
            val assetManager: AssetManager = BlackReflection.create(AssetManagerStatic::class.java, null, false)._new()
            BlackReflection.create(AssetManagerContext::class.java, assetManager, false)
                .addAssetPath(pkg.codePath)
            Resources(
                assetManager,
                context.resources.displayMetrics,
                context.resources.configuration
            )
        }
    }

}
