/*
 * Registers a package's receivers through the manager unless manager.receivers already holds that
 * name. The check and the registration both run under the receivers lock, and packages without
 * settings or pkg are skipped.
 */
package unnamed

class PackageReceiverRegistrar(val manager: BroadcastManager, val packageName: String) :
    (AsyncScope<*>) -> Unit {
    override fun invoke(scope: AsyncScope<*>) {
        synchronized(manager.receivers) {
            if (manager.receivers.containsKey(packageName)) {
                log("BroadcastManager", "Skip RegisterPackageReceiver: $packageName")
            } else {
                val settings = manager.packageSettings.getSettings(packageName)
                val pkg = settings?.pkg ?: return@synchronized
                manager.registerPackageReceiver(pkg)
            }
        }
    }
}
