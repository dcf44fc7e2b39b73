/*
 * Holds the death recipient linked to a registered client binder.
 */
package unnamed

import android.os.IBinder

class BinderRecord(
    packageName: String,
    userId: Int,
    /** Linked to the client's binder while it is registered. */
    val recipient: IBinder.DeathRecipient
)
