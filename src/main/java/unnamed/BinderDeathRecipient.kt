package unnamed

import android.os.IBinder

/** Drops the record of a location client (LocationManagerService.binderRecords) when its binder dies. */
class BinderDeathRecipient(
    private val binder: IBinder,
    private val service: LocationManagerService
) : IBinder.DeathRecipient {
    override fun binderDied() {
        service.binderRecords.remove(binder)
        binder.unlinkToDeath(this, 0)
    }
}
