/*
 * Keeps a registry of monitor binders and fans notifications out to them, with a cached accessor
 * for the service. registerMonitor wraps each binder once, using the local object within the same
 * process or a proxy otherwise, and a death recipient removes it when its process dies.
 * notifyMonitors accepts calls only from its own process and reaches every registered monitor
 * under the same lock. getService reuses the cached instance while its binder answers a ping;
 * otherwise it builds a local instance on the server side or looks the service up by name on the
 * client.
 */
package unnamed

import android.os.Binder
import android.os.IBinder
import android.os.Process
import com.zenvolix.lib.FCore
import com.zenvolix.lib.abs.ISystemService
import java.util.HashMap

class SystemMonitorManager : IFSystemMonitorService.Stub(), ISystemService {

    /**
     * Keyed by the raw binder, so registering the same binder again does nothing.
     */
    private val monitors = HashMap<IBinder, ISystemMonitor>()

    override fun registerMonitor(monitor: IBinder?) {
        monitor ?: return
        synchronized(monitors) {
            if (!monitors.containsKey(monitor)) {
                val iMonitor = monitor.queryLocalInterface("com.zenvolix.lib.system.server.ISystemMonitor")
                val systemMonitor = if (iMonitor != null && iMonitor is ISystemMonitor) {
                    iMonitor
                } else {
                    ISystemMonitor.Stub.Proxy(monitor)
                }
                monitors[monitor] = systemMonitor
                // When the process dies, the recipient unlinks itself and removes the monitor, so
                // it acts only once.
                monitor.linkToDeath(object : IBinder.DeathRecipient {
                    override fun binderDied() {
                        monitor.unlinkToDeath(this, 0)
                        unregisterMonitor(monitor)
                    }
                }, 0)
            }
        }
    }

    private fun unregisterMonitor(monitor: IBinder?) {
        monitor ?: return
        synchronized(monitors) {
            monitors.remove(monitor)
        }
    }

    override fun notifyMonitors(service: String, args: String?) {
        // only accept calls from this process
        if (Binder.getCallingPid() != Process.myPid()) {
            return
        }
        synchronized(monitors) {
            // Callbacks run while the lock is held; a null args reaches them as an empty string.
            // A monitor whose process is gone is dropped; a failure never stops the others.
            monitors.entries.removeAll { (binder, monitor) ->
                runCatching { monitor.onNotify(service, args ?: "") }.isFailure && !binder.isBinderAlive
            }
        }
    }

    override fun systemReady() {
    }

    override fun systemStarted() {
    }

    companion object {

        private var cachedService: IFSystemMonitorService? = null

        @JvmStatic
        fun getService(): IFSystemMonitorService {
            // A cached binder that no longer answers a ping triggers a fresh lookup.
            return if (cachedService?.asBinder()?.pingBinder() == true) {
                cachedService!!
            } else {
                // The server side creates a new instance in its own process instead of looking one
                // up.
                cachedService = if (FCore.isServer()) SystemMonitorManager() else {
                    FCore.get().getService("system_monitor_manager")?.let {
                        val iFace = it.queryLocalInterface("com.zenvolix.lib.system.server.IFSystemMonitorService")
                        if (iFace != null && iFace is IFSystemMonitorService) {
                            iFace
                        } else {
                            IFSystemMonitorService.Stub.Proxy(it)
                        }
                    }
                }
                // The newly resolved instance is returned as it is; with none this fails rather
                // than re-entering forever.
                cachedService ?: error("system_monitor_manager is not available")
            }
        }
    }
}
