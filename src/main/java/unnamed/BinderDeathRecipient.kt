/*
 * Removes a dead binder's entry from a shared map, then unlinks itself. The secondary constructors
 * choose the map: a location service's records or the bluetooth callback wrappers.
 */
package unnamed

import android.os.IBinder

/**
 * Drops the entry of [binder] from [records] when the binder dies: the record of a location client
 * (LocationManagerService.binderRecords) or the wrapper of a bluetooth manager callback
 * (BluetoothManagerCallbackProxy.callbacks).
 */
open class BinderDeathRecipient(
    private val binder: IBinder,
    private val records: MutableMap<IBinder, *>
) : IBinder.DeathRecipient {
    constructor(binder: IBinder, service: LocationManagerService) : this(binder, service.binderRecords)

    constructor(binder: IBinder) : this(binder, BluetoothManagerCallbackProxy.callbacks)

    override fun binderDied() {
        records.remove(binder)
        binder.unlinkToDeath(this, 0)
    }
}
