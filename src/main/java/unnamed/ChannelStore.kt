/*
 * Holds only data: three mutable collections with nullable keys and elements and no checks of
 * their own, so callers decide what goes in.
 */
package unnamed

import android.app.NotificationChannel
import android.app.NotificationChannelGroup

/**
 * One app's notification state for one user (NotificationService.getChannelStore): its channels
 * and groups under the ids the app chose, and the host ids of its posted notifications. Each
 * collection is also the lock its users take.
 */
class ChannelStore {
    @JvmField
    val channels = HashMap<String?, NotificationChannel?>()

    @JvmField
    val groups = HashMap<String?, NotificationChannelGroup?>()

    @JvmField
    val notificationIds = HashSet<Int?>()
}
