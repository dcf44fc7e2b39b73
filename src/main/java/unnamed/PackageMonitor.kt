/*
 * A callback for package installs and uninstalls, plus a removal handler that logs the removal and
 * notifies the system monitors under "package_manager" with the package name.
 */
package unnamed

/** Told by PackageManagerService when a package is installed or uninstalled for a user. */
interface PackageMonitor {
    fun onInstalled(packageName: String, userId: Int)

    /** [removed]: the package is gone for every user. */
    fun onUninstalled(packageName: String, removed: Boolean, userId: Int)
}

/** After an uninstall: client processes reload the package, which drops it there too. */
class PackageRemovalHandler {
    fun onPackageRemoved(packageName: String, userId: Int) {
        LogUtils.i("PackageRemovalHandler", "removed $packageName for user $userId")
        // The user id is only logged; the monitors receive just the package name.
        SystemMonitorManager.getService().notifyMonitors("package_manager", packageName)
    }

    companion object {
        @JvmField
        val instance = PackageRemovalHandler()
    }
}
