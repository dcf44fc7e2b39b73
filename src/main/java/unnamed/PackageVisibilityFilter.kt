/*
 * Decides which host packages virtual apps may see: a fixed allow-list first, otherwise host
 * system apps, minus root and hook tools while hideRoot is on. It also holds the set of system
 * provider authorities for other code to use.
 */
package unnamed

import android.content.pm.ApplicationInfo
import com.zenvolix.lib.FCore

/**
 * Which host apps a virtual app sees. Host system apps and [extraTrustedPackages] are answered by
 * the host's package manager; root and hook tools are hidden while SystemConfig.hideRoot is on.
 */
class PackageVisibilityFilter {

    /** An app of the host's that virtual apps may see although it is not installed virtually. */
    fun isAllowedPackage(userId: Int, packageName: String): Boolean {
        // Allow-listed names skip both the host lookup and the root check.
        if (packageName in extraTrustedPackages) return true
        // Any failure of the host lookup, such as a package the host does not have, means not
        // allowed.
        val info = try {
            FCore.get().packageManager.getApplicationInfo(packageName, 0)
        } catch (e: Throwable) {
            return false
        }
        // Example: a host system app passes unless hideRoot is on and its name is in rootPackages;
        // a user-installed host app never passes here.
        return info.flags and ApplicationInfo.FLAG_SYSTEM != 0 && !isHiddenRootPackage(userId, packageName)
    }

    /**
     * With hideRoot off, no package counts as hidden.
     */
    fun isHiddenRootPackage(userId: Int, packageName: String): Boolean = SystemConfig.hideRoot && packageName in rootPackages

    companion object {
        @JvmField
        val instance = PackageVisibilityFilter()

        /** Shared code every app expects to find: WebView and Google Play services. */
        @JvmField
        val extraTrustedPackages: Set<String> = setOf(
            "com.google.android.webview", "com.android.webview", "com.google.android.gms", "com.google.android.gsf",
            "com.android.vending"
        )

        /** Authorities of system content providers that virtual apps reach on the host directly. */
        @JvmField
        val systemProviders: Set<String> = setOf(
            "settings", "media", "telephony", "sms", "mms", "mms-sms", "icc", "downloads", "contacts", "call_log",
            "user_dictionary", "browser"
        )

        private val rootPackages = setOf(
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su", "com.koushikdutta.superuser",
            "me.phh.superuser", "com.kingroot.kinguser", "de.robv.android.xposed.installer", "org.lsposed.manager",
            "com.saurik.substrate"
        )
    }
}
