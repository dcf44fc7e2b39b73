/*
 * Gives the location hooks one cached client of the location service. service() reuses the cached
 * interface while its binder answers a ping. Otherwise it looks the service up again, using the
 * local object when the service lives in this process and a binder proxy when it does not.
 */
package unnamed

import com.zenvolix.lib.FCore
import com.zenvolix.lib.common.location.FCell
import com.zenvolix.lib.common.location.FLocation

/** The location service ("location_manager", ILocationManager) as the location hooks ask it. */
class LocationHelper private constructor() {
    private var cached: ILocationManager? = null

    private fun service(): ILocationManager {
        cached?.takeIf { it.asBinder().pingBinder() }?.let { return it }
        // Throws IllegalStateException when the service is not registered, so every query fails
        // instead of returning a default.
        val binder = FCore.get().getService("location_manager") ?: throw IllegalStateException("no location_manager service")
        // Returns the service object itself only in the service's own process; elsewhere the
        // result is null and the Proxy is built.
        val local = binder.queryLocalInterface("com.zenvolix.lib.system.server.location.IFLocationManagerService")
        return (local as? ILocationManager ?: ILocationManager.Stub.Proxy(binder)).also { cached = it }
    }

    fun isVirtualLocationEnabled(userId: Int, packageName: String): Boolean = service().isEnabled(userId, packageName)

    fun getLocation(userId: Int, packageName: String): FLocation? = service().getLocation(userId, packageName)

    fun getCellLocation(userId: Int, packageName: String): FCell? = service().getCell(userId, packageName)

    companion object {
        private val instance = LocationHelper()

        @JvmStatic
        fun get(): LocationHelper = instance
    }
}
