/*
 * Holds one registry record and the binder it was linked to, so a death removes that record alone
 * and then unlinks.
 */
package unnamed

import android.os.IBinder

/** A bound service's binder died with its process: its record leaves the registry. */
class ServiceDeathRecipient(
    private val binder: IBinder,
    private val registry: BindingRegistry,
    private val record: BindingRegistry.ConnectionRecord
) : IBinder.DeathRecipient {
    override fun binderDied() {
        registry.remove(record)
        binder.unlinkToDeath(this, 0)
    }
}
