/*
 * Starts every service in two passes in a fixed order. Each systemReady finishes, and every named
 * binder is registered, before any systemStarted runs.
 */
package unnamed

import android.os.IInterface
import com.zenvolix.lib.abs.ISystemService

/**
 * Creates the virtual system services once, in the server process: each gets systemReady() and its
 * binder goes into ServiceRegistry under the name its accessor asks for; then each gets
 * systemStarted().
 */
class SystemServiceStarter {
    /**
     * Guarded by the lock of startServices, so a second call returns at once.
     */
    private var started = false

    /** Name (null: no binder) and the service, in start order. */
    private fun createServices(): List<Pair<String?, ISystemService>> = listOf(
        "user_manager" to UserManagerService.getService() as UserManagerService,
        "system_monitor_manager" to SystemMonitorManager.getService() as SystemMonitorManager,
        "process_manager" to ProcessManager.get(),
        "package_manager" to PackageManagerService.get() as PackageManagerService,
        "activity_manager" to ActivityManagerService.instance,
        "location_manager" to LocationManagerService(),
        null to ConnectivityReceiverService.instance,
        null to NotificationService.instance,
        null to JobSchedulerService.instance,
        null to AccountManagerService.instance,
        "data_manager" to DataManagerService.get() as DataManagerService,
        "xposed_manager" to XposedManagerService.instance,
    )

    @Synchronized
    fun startServices() {
        if (started) return
        // The flag is set before any service starts, so even after a failure a later call starts
        // nothing.
        started = true
        val services = createServices()
        for ((name, service) in services) {
            service.systemReady()
            // A named service must implement IInterface or this cast throws. Services without a
            // name get only their lifecycle calls.
            if (name != null) ServiceRegistry.services[name] = (service as IInterface).asBinder()
        }
        // This pass runs after every service is ready and registered, so any systemStarted may
        // look up another named service.
        services.forEach { it.second.systemStarted() }
        LogUtils.i("SystemServiceStarter", "services started: ${ServiceRegistry.services.keys.sorted()}")
    }

    companion object {
        @JvmField
        val instance = SystemServiceStarter()
    }
}
