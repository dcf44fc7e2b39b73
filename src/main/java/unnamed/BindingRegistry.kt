/*
 * Keeps one list of service records under its own lock. Find, getOrAdd, remove and all each take
 * that lock, and all returns a copy so callers can iterate without it. Because getOrAdd looks up
 * and inserts in one step, the same service and user never get two records.
 */
package unnamed

import android.app.IServiceConnection
import android.content.ComponentCallbacks
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.SystemClock
import com.zenvolix.lib.common.ProcessRecord

/**
 * The services virtual apps run, on the system side: one record per service and user, with its
 * process, the connections bound to it and its last start. The record is also the token the app's
 * process knows the service by (IFActivityThread). A configuration change of the host reaches
 * every running service (IFActivityThread code 12).
 */
class BindingRegistry : ComponentCallbacks {
    /**
     * A record is keyed by component and user. Being a Binder lets the record itself be written
     * into a parcel as the service's token.
     */
    class ConnectionRecord(
        @JvmField val componentName: ComponentName,
        @JvmField val userId: Int,
        @JvmField val process: ProcessRecord,
        @JvmField val info: ServiceInfo
    ) : Binder() {
        /**
         * This lock is separate from the registry's list lock, which the registry never uses for
         * these fields.
         */
        @JvmField val lock = Any()
        /** Read by BindServiceAction; no path of the system side sets it. */
        @JvmField var rebinding = false
        /** The service's binder was fetched already: a new connection is handed the same one. */
        @JvmField var alreadyBound = false
        @JvmField var binder: IBinder? = null
        /** The intent it was bound with, or null while only started. */
        @JvmField var intent: Intent? = null
        @JvmField val connections = ArrayList<IServiceConnection>()
        @JvmField var started = false
        @JvmField var lastStartId = 0
        /**
         * Fixed when the record is created, as time since boot including sleep.
         */
        @JvmField val activeSince = SystemClock.elapsedRealtime()
    }

    private val records = ArrayList<ConnectionRecord>()

    fun find(component: ComponentName, userId: Int): ConnectionRecord? =
        synchronized(records) { records.firstOrNull { it.componentName == component && it.userId == userId } }

    fun find(info: ServiceInfo, userId: Int) = find(ComponentName(info.packageName, info.name), userId)

    fun getOrAdd(info: ServiceInfo, userId: Int, process: ProcessRecord): ConnectionRecord = synchronized(records) {
        // The process is used only for a new record. An existing record keeps the process it was
        // created with.
        find(info, userId) ?: ConnectionRecord(ComponentName(info.packageName, info.name), userId, process, info).also { records += it }
    }

    fun remove(record: ConnectionRecord) = synchronized(records) { records.remove(record) }

    fun all(): List<ConnectionRecord> = synchronized(records) { records.toList() }

    /**
     * Iterates over a copy, so the list lock is not held across transactions. Records whose
     * process has no thread binder are skipped.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        for (record in all()) {
            val thread = record.process.fActivityThread?.asBinder() ?: continue
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            // A failure for one process is swallowed so the others still get the change, and the
            // parcels are recycled either way.
            runCatching {
                data.writeInterfaceToken(IFActivityThread.Stub.DESCRIPTOR)
                data.writeStrongBinder(record)
                // Marks the Configuration as present before writing its parcel form.
                data.writeInt(1)
                newConfig.writeToParcel(data, 0)
                thread.transact(IFActivityThread.Stub.TRANSACTION_onConfigurationChanged, data, reply, 0)
            }
            reply.recycle()
            data.recycle()
        }
    }

    override fun onLowMemory() {}
}
