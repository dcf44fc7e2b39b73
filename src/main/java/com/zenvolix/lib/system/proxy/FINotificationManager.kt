/*
 * Intercepts an app's notification manager calls inside a user space and answers them from a
 * per-package, per-user store from NotificationService, while actual posting, cancelling and
 * channel or group deletion go to the host notification manager. Enqueue and cancel both derive
 * the host notification id from package name, user id, tag and app id, and the store keeps the set
 * of those ids. Group ids, and the channel id and group key of posted notifications, are encoded
 * with the user id before the host sees them. The group's own id is put back afterwards, so the
 * store and the lists the app reads hold the app's ids. Each read or write of a store collection
 * happens inside a synchronized block on that collection, and list results are built from a copy
 * taken under the lock.
 */
package com.zenvolix.lib.system.proxy

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.os.Binder
import android.os.Build
import androidx.annotation.RequiresApi
import com.zenvolix.lib.system.binder.FInvocationHandler
import com.zenvolix.lib.system.proxy.hook.ProxyMethod
import com.zenvolix.lib.utils.compat.BuildCompat
import com.zenvolix.mirror.android.app.NotificationChannelGroupContext
import com.zenvolix.mirror.android.app.NotificationOContext
import com.zenvolix.mirror.android.content.pm.ParceledListSliceStatic
import java.lang.reflect.Method
import top.niunaijun.blackreflection.BlackReflection
import unnamed.InvocationResultHook
import unnamed.MethodProxy
import unnamed.NotificationService
import unnamed.ProcessManager
import unnamed.ProxyTarget
import unnamed.ServiceProxy
import unnamed.wrapSlice

@ProxyTarget("android.app.INotificationManager")
class FINotificationManager : ServiceProxy() {

    @ProxyMethod("getNotificationChannel")
    class GetNotificationChannel : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any>?,
            callBack: InvocationResultHook
        ): Any? {
            // The channel id is read from the last argument, so its position does not depend on
            // how many arguments come before it; a null or unknown id gives null from the map
            // lookup.
            val channelName = args!![args.size - 1] as String?
            val service: NotificationService = NotificationService.instance
            val userId = userSpace.userId
            val pid = Binder.getCallingPid()
            // The store is keyed by the package of the calling process, so a caller pid with no
            // process record gets null, the same answer as a missing channel.
            val pr = ProcessManager.current().findRecord(pid) ?: return null
            val store = service.getChannelStore(pr.packageName, userId)
            synchronized(store.channels) { return store.channels[channelName] }
        }
    }

    @ProxyMethod("getNotificationChannels")
    class GetNotificationChannels : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any>?,
            callBack: InvocationResultHook
        ): Any {
            // Unlike the single-channel lookup, this uses userSpace.packageName rather than the
            // calling pid's record, so it never returns early.
            val channels: MutableList<NotificationChannel?>
            val service: NotificationService = NotificationService.instance
            val pkg = userSpace.packageName
            val userId = userSpace.userId
            val store = service.getChannelStore(pkg, userId)
            synchronized(store.channels) {
                // The copy is taken under the lock so the slice below is built from a snapshot
                // that concurrent creates or deletes cannot change mid-iteration.
                channels = ArrayList(store.channels.values)
            }

            var ret = BlackReflection.create(ParceledListSliceStatic::class.java, null, false)._new(channels)
            // If the list constructor gives null, an empty slice is filled one channel at a time
            // and then marked as the last slice, so the app gets the same contents either way.
            if (ret == null) {
                ret = BlackReflection.create(ParceledListSliceStatic::class.java, null, false)._new()
                for (channel in channels) {
                    wrapSlice(ret).append(channel)
                }
                wrapSlice(ret).setLastSlice(true)
            }
            return ret
        }

    }

    @ProxyMethod("cancelNotificationWithTag")
    class CancelNotificationWithTag : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any>?,
            callBack: InvocationResultHook
        ): Any {
            // On R and later the tag is at index 2, before that at index 1; the id always follows
            // the tag, so the pair is read from indexes 2 and 3 or 1 and 2.
            val tagIndex = if (BuildCompat.isR()) 2 else 1
            val tag = args!![tagIndex] as String?
            val idIndex = tagIndex + 1
            val id = args[idIndex] as Int
            val service: NotificationService = NotificationService.instance
            val userId = userSpace.userId
            val pid = Binder.getCallingPid()
            // With no process record for the caller nothing is cancelled on the host and the store
            // is left unchanged.
            val pr = ProcessManager.current().findRecord(pid) ?: return Unit
            // The host notification id is the hash of package name, user id, tag and app id joined
            // with "/". For example "com.a", user 0, no tag and id 5 give "com.a/0/null/5".hashCode().
            // Enqueue computes it the same way, so a cancel reaches the notification that was posted.
            val nid = "${pr.packageName}/$userId/$tag/$id".hashCode()
            // The host notification is cancelled first, then its id is dropped from the store's
            // set; removing an id that is not in the set is harmless.
            service.notificationManager.cancel(nid)
            val store = service.getChannelStore(pr.packageName, userId)
            synchronized(store.notificationIds) {
                store.notificationIds.remove(nid)
            }
            return Unit
        }
    }

    @ProxyMethod("enqueueNotificationWithTag")
    class EnqueueNotificationWithTag : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any>?,
            callBack: InvocationResultHook
        ): Any {
            // Unlike cancel, the tag index here is fixed at 2 and the id at 3 on every platform
            // version.
            val tagIndex = 2
            val idIndex = tagIndex + 1
            val tag = args!![tagIndex] as String?
            val id = args[idIndex] as Int
            // The Notification is found as the first argument of that type, not by position.
            val notification = FInvocationHandler.getFirstParam(args, Notification::class.java) as Notification

            val service: NotificationService = NotificationService.instance
            val userId = userSpace.userId
            val pid = Binder.getCallingPid()
            val pr = ProcessManager.current().findRecord(pid) ?: return Unit
            // true nid
            val nid = "${pr.packageName}/$userId/$tag/$id".hashCode()
            // On Oreo and later the channel id and group key are rewritten in place on the
            // Notification through reflection, each only when its check call returns non-null, so
            // the host posts it under the user-encoded ids.
            if (BuildCompat.isOreo()) {
                val context = BlackReflection.create(NotificationOContext::class.java, notification, false)
                if (context._check_mChannelId() != null) {
                    context._set_mChannelId(service.encodeChannelId(context.mChannelId(), userId))
                }
                if (context._check_mGroupKey() != null) {
                    context._set_mGroupKey(service.encodeGroupId(context.mGroupKey(), userId))
                }
            }
            val store = service.getChannelStore(pr.packageName, userId)
            synchronized(store.notificationIds) {
                // The id is recorded in the store before the host notify call, under the same hash
                // that cancel later removes.
                store.notificationIds.add(nid)
            }
            service.notificationManager.notify(nid, notification)
            return Unit
        }
    }

    @ProxyMethod("createNotificationChannels")
    @RequiresApi(api = Build.VERSION_CODES.O)
    class CreateNotificationChannels : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any>?,
            callBack: InvocationResultHook
        ): Any {
            // The channels arrive as a slice at index 1; a slice with no list returns 0 without
            // creating anything, and any entry that is not a NotificationChannel throws
            // ClassCastException.
            val slice = args!![1]
            val wrapSlice = wrapSlice(slice)
            val channels = wrapSlice.list ?: return 0
            val service: NotificationService = NotificationService.instance
            for (channel in channels) {
                service.createChannel(channel as NotificationChannel, userSpace.userId)
            }
            return 0
        }
    }

    @ProxyMethod("deleteNotificationChannel")
    class DeleteNotificationChannel : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any>?,
            callBack: InvocationResultHook
        ): Any {
            // A null channel id returns 0 before the store is touched.
            if (args!![1] == null) return 0
            val service: NotificationService = NotificationService.instance

            val channelId = args[1] as String
            val userId = userSpace.userId
            val pid = Binder.getCallingPid()
            val pr = ProcessManager.current().findRecord(pid) ?: return 0
            val store = service.getChannelStore(pr.packageName, userId)
            synchronized(store.channels) {
                // The host channel is deleted only when the store held it, and under the
                // user-encoded form of its id, which is the form used when the channel was sent to
                // the host.
                val channel = store.channels.remove(channelId)
                channel?.let {
                    val id = service.encodeChannelId(it.id, userId)
                    service.notificationManager.deleteNotificationChannel(id)
                }
            }
            return 0
        }
    }


    @ProxyMethod("createNotificationChannelGroups")
    @RequiresApi(api = Build.VERSION_CODES.O)
    class CreateNotificationChannelGroups :
        MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any>?,
            callBack: InvocationResultHook
        ): Any {
            if (args!![1] == null) return 0

            val slice = args[1]
            val wrapSlice = wrapSlice(slice)
            val groups = wrapSlice.list
            val service: NotificationService = NotificationService.instance

            for (notificationChannelGroup in groups) {
                notificationChannelGroup as NotificationChannelGroup
                val user = userSpace.userId
                val pid = Binder.getCallingPid()
                // The caller's record is looked up for each group; without one, that group is
                // skipped and the remaining groups are still processed.
                val pr = ProcessManager.current().findRecord(pid) ?: continue
                val context = BlackReflection.create(
                    NotificationChannelGroupContext::class.java,
                    notificationChannelGroup,
                    false
                )
                // The group id is encoded before its channels are created and before the group
                // goes to the host, so the host only sees the user-encoded id.
                context._set_mId(service.encodeGroupId(context.mId(), user))

                val mChannels = context.mChannels() as List<NotificationChannel>?
                mChannels?.let {
                    for (notificationChannel in mChannels) {
                        service.createChannel(notificationChannel, user)
                    }
                }
                // The host receives the group while it still carries the encoded id; the restore
                // below only changes the object after this call.
                service.notificationManager.createNotificationChannelGroup(notificationChannelGroup)

                // restore the group id the app passed in
                var mId = context.mId()
                // Only the part before the first "@f-group-" is kept, so "abc@f-group-xyz" becomes
                // "abc"; an id without the marker is kept as it is, and null stays null.
                if (mId != null && mId.contains("@f-group-")) {
                    mId = mId.split("@f-group-").toTypedArray()[0]
                }
                context._set_mId(mId)
                val channels = context.mChannels() as List<NotificationChannel>?
                channels?.let {
                    for (notificationChannel in channels) {
                        // Each of the group's channels goes through service.stripChannelSuffix
                        // after the host already has the group.
                        service.stripChannelSuffix(notificationChannel)
                    }
                }
                val store = service.getChannelStore(pr.packageName, user)
                // The key is read after the restore, so the group is stored under the app's own
                // id, the id that DeleteNotificationChannelGroup receives and looks up.
                synchronized(store.groups) { store.groups[notificationChannelGroup.id] = notificationChannelGroup }
            }
            return 0
        }
    }

    @ProxyMethod("deleteNotificationChannelGroup")
    class DeleteNotificationChannelGroup :
        MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any>?,
            callBack: InvocationResultHook
        ): Any {
            if (args!![1] == null) return 0

            val service: NotificationService = NotificationService.instance
            val groupId = args[1] as String
            val user = userSpace.userId
            val pid = Binder.getCallingPid()
            val pr = ProcessManager.current().findRecord(pid) ?: return 0
            val store = service.getChannelStore(pr.packageName, user)
            // The groups lock is taken before the channels lock nested inside it.
            synchronized(store.groups) {
                val group = store.groups.remove(groupId)
                group?.let {
                    // The host deletes the group's channels with it; so does the store.
                    synchronized(store.channels) { store.channels.values.removeAll { it?.group == groupId } }
                    // group.id is the app's restored id, so encoding it again with the same user
                    // gives the id the host received at creation.
                    service.notificationManager.deleteNotificationChannelGroup(
                        service.encodeGroupId(
                            group.id,
                            user
                        )
                    )
                }
            }
            return 0
        }
    }

    @ProxyMethod("getNotificationChannelGroups")
    class GetNotificationChannelGroups : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any>?,
            callBack: InvocationResultHook
        ): Any? {
            val service: NotificationService = NotificationService.instance
            val pkg = userSpace.packageName
            val userId = userSpace.userId
            val store = service.getChannelStore(pkg, userId)
            val groups: MutableList<NotificationChannelGroup?>
            synchronized(store.groups) {
                groups = ArrayList(store.groups.values)
            }
            // Same fallback as for channels: if the list constructor gives null, the groups are
            // appended one by one and the slice is marked last.
            var ret = BlackReflection.create(ParceledListSliceStatic::class.java, null, false)._new(groups)
            if (ret == null) {
                ret = BlackReflection.create(ParceledListSliceStatic::class.java, null, false)._new()
                for (group in groups) {
                    wrapSlice(ret).append(group)
                }
                wrapSlice(ret).setLastSlice(true)
            }
            return ret
        }
    }

    @ProxyMethod("areNotificationsEnabled")
    class AreNotificationsEnabled : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any>?,
            callBack: InvocationResultHook
        ): Any? {
            // The call is handed unchanged to callBack.getResultAndReplace, and its result is
            // returned to the app.
            return callBack.getResultAndReplace(userSpace, method, args)
        }
    }

    @ProxyMethod("hasPackageBeenManaged")
    class HasPackageBeenManaged : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any>?,
            callBack: InvocationResultHook
        ): Any? {
            // Every caller is told its package has been managed, whatever the arguments.
            return true
        }
    }

    @ProxyMethod("areNotificationsEnabledForPackage")
    class AreNotificationsEnabledForPackage : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any>?,
            callBack: InvocationResultHook
        ): Any? {
            return callBack.getResultAndReplace(userSpace, method, args)
        }
    }

    @ProxyMethod("enqueueToast")
    class EnqueueToast : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any>?,
            callBack: InvocationResultHook
        ): Any? {
            return callBack.getResultAndReplace(userSpace, method, args)
        }
    }

    @ProxyMethod("isSystemConditionProviderEnabled")
    class IsSystemConditionProviderEnabled : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any>?,
            callBack: InvocationResultHook
        ): Any {
            // Every caller gets false, and no call is made through callBack.
            return false
        }
    }

    @ProxyMethod("enqueueTextToast")
    class EnqueueTextToast : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any>?,
            callBack: InvocationResultHook
        ): Any? {
            return callBack.getResultAndReplace(userSpace, method, args)
        }
    }

}
