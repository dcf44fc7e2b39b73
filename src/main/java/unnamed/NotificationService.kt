/*
 * Keeps per-package, per-user notification channel records for virtual apps and mirrors them into
 * the host's NotificationManager under ids suffixed with the user id, so channels of different
 * users never share a host id. createChannel suffixes the channel id with "@f-<userId>" and the
 * group with "@f-group-<userId>", registers the channel, then strips both back and stores the
 * channel in a ChannelStore keyed "pkg-userId". removeChannels re-applies the same encoding to
 * delete the host-side groups and channels, cancels the recorded notification ids and drops the
 * store. One shared instance lives in the companion object.
 */
package unnamed

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Binder
import android.os.Build

import com.zenvolix.lib.FCore
import com.zenvolix.lib.abs.ISystemService
import com.zenvolix.lib.utils.compat.BuildCompat
import com.zenvolix.mirror.android.app.NotificationChannelContext

import top.niunaijun.blackreflection.BlackReflection

class NotificationService : ISystemService {
    /**
     * Keyed "$pkg-$userId"; every read and write synchronizes on this map.
     */
    private val channelStates = HashMap<String, ChannelStore>()
    val notificationManager =
        FCore.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        val instance: NotificationService = NotificationService()
    }

    override fun systemReady() {
        // Only reads the singleton, so its one effect is to make sure the companion instance
        // exists.
        NotificationService.instance
    }

    override fun systemStarted() {
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun createChannel(notificationChannel: NotificationChannel, userId: Int) {
        val callingPid = Binder.getCallingPid()
        // A pid with no process record is ignored, and no channel is created.
        val processRecord =
            ProcessManager.get().findProcessRecord(callingPid) ?: return
        // Reflective wrapper over the channel's mId field, since NotificationChannel offers no
        // setter for its id.
        val notificationChannelContext = BlackReflection.create(
            NotificationChannelContext::class.java,
            notificationChannel,
            false
        )
        val id = notificationChannelContext.mId()
        // For example, id "chat" with userId 10 becomes "chat@f-10".
        notificationChannelContext._set_mId(encodeChannelId(id, userId))

        //For compat: group id
        val group = notificationChannel.group
        // The host sees "grp@f-group-10" for group "grp" and user 10; the original group is put
        // back after registration.
        notificationChannel.group = encodeGroupId(group, userId)
        notificationManager.createNotificationChannel(notificationChannel)

        // The host keeps the encoded copy, while the stored object gets back the app's own id and
        // group.
        stripChannelSuffix(notificationChannel)
        notificationChannel.group = group
        val channelStore = getChannelStore(processRecord.packageName, userId)
        synchronized(channelStore.channels) {
            // Keyed by the original id, so re-creating a channel with the same id replaces the
            // stored one.
            channelStore.channels[notificationChannel.id] = notificationChannel
        }
    }

    @SuppressLint("NewApi")
    fun removeChannels(packageName: String, userId: Int) {
        // getChannelStore creates an empty store for an unknown key, so removal then deletes and
        // cancels nothing and just drops that store.
        val channelStore = getChannelStore(packageName, userId)
        // Channel and group APIs exist only from Oreo; the cancel loop below runs on every
        // version.
        if (BuildCompat.isOreo()) {
            for (notificationChannelGroup in channelStore.groups.values) {
                if (notificationChannelGroup == null) continue

                // Stored groups carry original ids, so re-encoding must produce exactly the suffix
                // used when they were registered.
                val encodeGroupId = encodeGroupId(notificationChannelGroup.id, userId)
                notificationManager.deleteNotificationChannelGroup(encodeGroupId)
            }
            for (notificationChannel in channelStore.channels.values) {
                val encodeId = encodeChannelId(notificationChannel!!.id, userId)
                notificationManager.deleteNotificationChannel(encodeId)
            }
        }
        for (notificationId in channelStore.notificationIds) {
            notificationManager.cancel(notificationId!!)
        }
        // A later call with this key starts again from a fresh, empty store.
        synchronized(channelStates) { channelStates.remove("$packageName-$userId") }
    }

    /**
     * Get-or-create under the map's lock, so concurrent callers with the same key receive the same
     * store object.
     */
    fun getChannelStore(pkg: String, userId: Int): ChannelStore {
        val key = "$pkg-$userId"
        synchronized(channelStates) {
            var channel = channelStates[key]
            if (channel == null) {
                channel = ChannelStore()
                channelStates[key] = channel
            }
            return channel
        }
    }

    fun stripChannelSuffix(notificationChannel: NotificationChannel) {
        val notificationChannelContext = BlackReflection.create(
            NotificationChannelContext::class.java,
            notificationChannel,
            false
        )
        var id = notificationChannelContext.mId()
        id?.let {
            if (id.contains("@f-")) {
                id = id.split("@f-").toTypedArray()[0]
            }
        }
        notificationChannelContext._set_mId(id)
    }

    fun encodeChannelId(id: String?, userId: Int): String? {
        var id: String? = id
        if (id != null && !id.contains("@f-")) {
            id = "$id@f-$userId"
        }
        return id
    }

    /**
     * Same scheme for groups: "grp" with userId 10 becomes "grp@f-group-10"; null or
     * already-marked ids are unchanged.
     */
    fun encodeGroupId(id: String?, userId: Int): String? {
        var id: String? = id
        if (id != null && !id.contains("@f-group-")) {
            id = "$id@f-group-$userId"
        }
        return id
    }
}
