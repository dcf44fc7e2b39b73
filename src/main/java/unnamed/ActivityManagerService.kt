/*
 * Implements the virtual activity manager binder in the server, passing activity and task calls to
 * a lazily made ActivityStackManager and process starts to ProcessManager. Service calls share
 * ConnectionRecords in BindingRegistry: start and bind mark or connect a record and then call the
 * app process's fActivityThread; stop, unbind and publish release it, and destroy runs only once
 * it is neither started nor connected. Broadcasts go through the host's ProxyBroadcastReceiver:
 * getBroadcastIntent names it, and dispatchBroadcast then hands the intent to each matching
 * virtual receiver. Pending intents are tracked in senders, keyed by the sender binder.
 */
package unnamed

import android.app.ActivityManager
import android.app.IServiceConnection
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Bundle
import android.os.IBinder
import android.os.UserHandle
import android.content.IIntentSender
import com.zenvolix.lib.FCore
import com.zenvolix.lib.client.proxy.ProxyBroadcastReceiver
import com.zenvolix.lib.common.am.ReceiverData
import java.util.concurrent.ConcurrentHashMap
import com.zenvolix.lib.abs.ISystemService
import com.zenvolix.lib.common.AppConfig
import com.zenvolix.lib.common.ProcessRecord
import com.zenvolix.lib.common.am.PendingResultData
import com.zenvolix.lib.common.am.RunningAppProcesses
import com.zenvolix.lib.common.am.RunningServices

/**
 * The server's virtual activity manager ("activity_manager"): a launch goes through the activity
 * stack to a host stub activity, whose records answer the activity and task calls of virtual apps;
 * a preload starts the app's process in a free slot. The apps' services run in their processes
 * (BindingRegistry), their broadcasts reach their receivers there through the host's stub
 * receiver, their providers are created there, and their pending intents are recorded.
 */
class ActivityManagerService private constructor() : IFActivityManagerService.Stub(), ISystemService {
    /**
     * Built on the first activity or task call rather than when this object is constructed.
     */
    private val stack by lazy { ActivityStackManager() }
    private val services = BindingRegistry()
    /**
     * A concurrent map, because binder calls arrive on several threads.
     */
    private val senders = ConcurrentHashMap<IBinder, IntentSenderRecord>()

    /**
     * BindingRegistry is registered on the host context as component callbacks, so it receives
     * configuration and memory events.
     */
    override fun systemReady() = FCore.getContext().registerComponentCallbacks(services)

    override fun systemStarted() {}

    override fun launch(intent: Intent, userId: Int) {
        // A plain launch: no result target, request code -1, flags 0, no options.
        stack.startActivity(userId, intent, null, null, null, -1, 0, null)
    }

    override fun preloadApplication(packageName: String, processName: String, userId: Int) =
        startProcess(packageName, processName, userId)

    override fun startProcess(packageName: String, processName: String, userId: Int) {
        // A package unknown for this user starts nothing.
        val info = PackageManagerService.get().getApplicationInfo(packageName, 0, userId) ?: return
        ProcessManager.get().startProcess(processName, packageName, info.uid, userId, -1)
    }

    override fun startActivity(
        userId: Int, intent: Intent, resolvedType: String?, resultTo: IBinder?, resultWho: String?,
        requestCode: Int, flags: Int, options: Bundle?
    ): Int = stack.startActivity(userId, intent, resolvedType, resultTo, resultWho, requestCode, flags, options)

    override fun startActivities(
        userId: Int, intents: Array<Intent>?, resolvedTypes: Array<String>?, resultTo: IBinder?, options: Bundle?
    ): Int {
        // Each intent starts separately with the shared resultTo and options; the individual
        // results are ignored, 0 is always returned, and a null array starts nothing.
        intents?.forEachIndexed { i, intent ->
            stack.startActivity(userId, intent, resolvedTypes?.getOrNull(i), resultTo, null, -1, 0, options)
        }
        return 0
    }

    override fun onActivityCreated(record: IBinder, token: IBinder) {
        // Only a record this server handed out, arriving as the same object, matches; any other
        // binder is ignored.
        stack.onActivityCreated(record as? ActivityRecord ?: return, token)
    }

    override fun activityResumed(token: IBinder) = stack.onActivityResumed(token)

    /** A pause changes no record: the activity stays where it is in its task. */
    override fun activityPaused(token: IBinder) {}

    override fun activityDestroyed(token: IBinder) = stack.onActivityDestroyed(token)

    /**
     * Finishing is handled exactly like a destroy.
     */
    override fun finishActivity(token: IBinder) = stack.onActivityDestroyed(token)

    override fun getTaskForActivity(token: IBinder, onlyRoot: Boolean, userId: Int) =
        stack.getTaskForActivity(token, onlyRoot, userId)

    override fun getTasks(maxNum: Int, packageName: String, userId: Int) = stack.getTasks(maxNum, packageName, userId)

    override fun getCallingPackage(token: IBinder, userId: Int): String? =
        stack.getCallingActivity(token, userId)?.packageName

    override fun getCallingActivity(token: IBinder, userId: Int) = stack.getCallingActivity(token, userId)

    override fun proxyComponent(component: ComponentName, userId: Int) = stack.proxyComponent(component, userId)

    /** The user's processes of the package, as a virtual app sees its own. */
    override fun getRunningAppProcessInfo(packageName: String, userId: Int) = RunningAppProcesses(
        ProcessManager.get().getProcessesForPackage(packageName, userId).map {
            // Every process is reported as foreground, whatever its real state.
            ActivityManager.RunningAppProcessInfo(it.processName, it.pid, arrayOf(it.packageName)).apply {
                uid = it.uid
                importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }
        }
    )

    override fun getAppConfig(packageName: String, processName: String, userId: Int): AppConfig? {
        val info = PackageManagerService.get().getApplicationInfo(packageName, 0, userId) ?: return null
        // Asking for a config can therefore start the process; the process's uid and fpid go into
        // the config, and null is returned when no process comes back.
        val process = ProcessManager.get().startProcess(processName, packageName, info.uid, userId, -1) ?: return null
        return AppConfig().also {
            it.packageName = packageName
            it.processName = processName
            it.userId = userId
            it.uid = process.uid
            it.fpid = process.fpid
        }
    }

    /** The provider [info], created in its app's process. */
    override fun getProviderBinder(info: ProviderInfo): IBinder? {
        // The user comes from the provider's app uid; for example, uid 1010123 gives user 10.
        val userId = UserHandle.getUserId(info.applicationInfo.uid)
        // Null when the process cannot be started or has no fActivityThread yet.
        return ProcessManager.get().startProcess(info, userId)?.fActivityThread?.attachProvider(info)
    }

    /** The user's service of the space that [intent] resolves to, or null. */
    private fun resolveService(intent: Intent, resolvedType: String?, userId: Int) =
        PackageManagerService.get().resolveIntent(intent, 0, resolvedType, userId)?.serviceInfo

    /** The record of the user's service [intent] resolves to, its process started; null for none in the space. */
    private fun serviceRecord(intent: Intent, resolvedType: String?, userId: Int): BindingRegistry.ConnectionRecord? {
        val info = resolveService(intent, resolvedType, userId) ?: return null
        // An existing record is reused, so a process is started only for a service that has no
        // record yet.
        services.find(info, userId)?.let { return it }
        val process = ProcessManager.get().startProcess(info, userId) ?: return null
        return services.getOrAdd(info, userId, process)
    }

    /** A virtual process ended: the records and bindings of the services it ran go with it. */
    fun processEnded(process: ProcessRecord) = services.all().filter { it.process === process }.forEach { services.remove(it) }

    override fun getServices(packageName: String, userId: Int) = RunningServices(
        services.all().filter { it.componentName.packageName == packageName && it.userId == userId }.map {
            ActivityManager.RunningServiceInfo().apply {
                service = it.componentName
                pid = it.process.pid
                uid = it.process.uid
                process = it.process.processName
                started = it.started
                // Client count is the number of connections recorded on the service.
                clientCount = it.connections.size
                activeSince = it.activeSince
            }
        }
    )

    override fun startServiceAsync(intent: Intent, resolvedType: String?, userId: Int) {
        // A service outside the space is dropped silently.
        val record = serviceRecord(intent, resolvedType, userId) ?: return
        // The started flag and the start id change together under the record's lock. Example: the
        // first start gets 1 and the second gets 2, and publishService later compares against that
        // latest value.
        val startId = synchronized(record) {
            record.started = true
            ++record.lastStartId
        }
        // The record itself is the token, and the intent copy is made explicit, because the app
        // side looks the service up by its component.
        record.process.fActivityThread?.startService(record, Intent(intent).setComponent(record.componentName), startId, 0)
    }

    /** Binds a service of the space (null: the app is told through [connection]); any other goes to the system. */
    override fun bindService(intent: Intent, connection: IServiceConnection?, resolvedType: String?, userId: Int): Intent? {
        // Not a service of the space: the intent goes back so the caller binds it with the system.
        val record = serviceRecord(intent, resolvedType, userId) ?: return intent
        synchronized(record) {
            connection?.let { record.connections += it }
            // Records whether a binder already existed before this bind.
            record.alreadyBound = record.binder != null
            record.intent = Intent(intent).setComponent(record.componentName)
        }
        // The bind itself is handed to LogUtils.runTask as a BindServiceAction; returning null
        // tells the caller that the space handles it.
        LogUtils.runTask(null, BindServiceAction(record, record.process, record.info, record.intent!!, connection, services))
        return null
    }

    /** Ends the service's process side: unbound and destroyed there, gone from the registry. */
    private fun destroy(record: BindingRegistry.ConnectionRecord) {
        // Removed from the registry first, so later lookups start fresh even if the process-side
        // call fails.
        services.remove(record)
        // Without a thread, only the registry entry goes.
        val thread = record.process.fActivityThread ?: return
        // A recorded bind intent leads to unbindService, which ActivityThreadHook follows with
        // onDestroy; without one, stopService is called. Any failure is swallowed.
        runCatching { record.intent?.let { thread.unbindService(record, it) } ?: thread.stopService(record) }
    }

    override fun stopService(intent: Intent, resolvedType: String?, userId: Int): Int {
        // 0 when no record exists for the service; otherwise 1, even if the service stays up
        // because it is still bound.
        val record = resolveService(intent, resolvedType, userId)?.let { services.find(it, userId) } ?: return 0
        stopStarted(record)
        return 1
    }

    private fun stopStarted(record: BindingRegistry.ConnectionRecord) {
        // started is cleared under the lock; the record is destroyed only when no connection
        // remains, so a bound service outlives stopService.
        val unused = synchronized(record) {
            record.started = false
            record.connections.isEmpty()
        }
        if (unused) destroy(record)
    }

    override fun publishService(component: ComponentName, token: IBinder, startId: Int, userId: Int) {
        // The token cast works when it is this server's own record object; otherwise the record is
        // found by component.
        val record = token as? BindingRegistry.ConnectionRecord ?: services.find(component, userId) ?: return
        // A negative id, or the latest start id, stops the service. Example: after starts 1 and 2,
        // publishing 1 keeps it running and publishing 2 stops it.
        if (startId < 0 || startId == record.lastStartId) stopStarted(record)
    }

    override fun unbindService(connection: IServiceConnection, userId: Int) {
        // Every record is checked, because one connection may be bound to several services.
        for (record in services.all()) {
            val unused = synchronized(record) {
                // removeIf comes first, so a record this connection was not on is never destroyed.
                // The match uses asBinder because different proxy objects can stand for the same
                // connection.
                record.connections.removeIf { it.asBinder() == connection.asBinder() } &&
                    record.connections.isEmpty() && !record.started
            }
            if (unused) destroy(record)
        }
    }

    override fun peekService(intent: Intent, resolvedType: String?, userId: Int): IBinder? {
        // Returns a binder only for a service that is already bound; nothing is started.
        return resolveService(intent, resolvedType, userId)?.let { services.find(it, userId) }?.binder
    }

    /** The host's stub broadcast for [intent] when a receiver of the space takes it, else null. */
    override fun getBroadcastIntent(intent: Intent, resolvedType: String?, userId: Int): Intent? {
        // A null or empty receiver list means no receiver in the space, and null is returned.
        if (PackageManagerService.get().queryIntentReceivers(intent, 0, resolvedType, userId).isNullOrEmpty()) return null
        // Only the action is copied onto the stub intent; extras, data and categories are not.
        return Intent(intent.action).setComponent(ComponentName(FCore.hostPkg, ProxyBroadcastReceiver::class.java.name))
    }

    /** Hands the broadcast to each receiver of the space in its app's process, then finishes the stub's. */
    override fun dispatchBroadcast(intent: Intent, data: PendingResultData, userId: Int) {
        // No resolved type is passed here, unlike the query in getBroadcastIntent.
        for (resolved in PackageManagerService.get().queryIntentReceivers(intent, 0, null, userId).orEmpty()) {
            val info = resolved.activityInfo
            // Each receiver's process is started if needed; one that cannot start is skipped.
            val process = ProcessManager.get().startProcess(info, userId) ?: continue
            val receiverData = ReceiverData().also {
                // The intent is copied and made explicit to that receiver.
                it.intent = Intent(intent).setComponent(ComponentName(info.packageName, info.name))
                it.activityInfo = info
                it.userId = userId
            }
            // A failing receiver is logged and does not stop delivery to the others.
            runCatching { process.fActivityThread?.scheduleReceiver(receiverData) }
                .onFailure { LogUtils.e(TAG, "receiver ${info.name} failed", it) }
        }
        // The stub's pending result is finished once, after all receivers, and errors from finish
        // are ignored.
        runCatching { data.build().finish() }
    }

    override fun saveIntentSender(sender: IBinder, packageName: String?, type: Int, intents: Array<Intent>, uid: Int, userId: Int) {
        // A second save for the same binder replaces the first; the intents themselves are not
        // kept.
        senders[sender] = IntentSenderRecord(packageName, type, uid, userId)
    }

    override fun getPackageForIntentSender(sender: IBinder, userId: Int): String? = senders[sender]?.packageName

    /**
     * -1 when the sender is unknown.
     */
    override fun getUidForIntentSender(sender: IBinder, userId: Int): Int = senders[sender]?.uid ?: -1

    /** The system fires the sender: its stub intents bring the app's own intents back into the space. */
    override fun sendIntentSender(sender: IBinder, userId: Int) {
        // Fired with code 0 and no intent, receiver, permission or options.
        IIntentSender.Stub.asInterface(sender).send(0, null, null, null, null, null, null)
    }

    /** Who made a pending intent (FIActivityManager.GetIntentSender). */
    private class IntentSenderRecord(val packageName: String?, val type: Int, val uid: Int, val userId: Int)

    companion object {
        private const val TAG = "ActivityManagerService"

        @JvmField
        val instance = ActivityManagerService()
    }
}
