/*
 * Tracks the virtual app processes running in the host's numbered slots, and starts or kills them.
 * startProcess reuses a matching record or launches one: launch takes the lowest free slot, calls
 * that slot's proxy provider with an AppConfig, and records the returned thread binder with a
 * death link. Lookups, kills and unregisters all use records under its own lock. drop removes
 * records and then tells ActivityManagerService that each process has ended. startLock orders only
 * starts, so a lookup never waits for a slow launch.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ComponentInfo
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Process
import com.zenvolix.lib.FCore
import com.zenvolix.lib.abs.ISystemService
import com.zenvolix.lib.client.proxy.FManifest
import com.zenvolix.lib.common.AppConfig
import com.zenvolix.lib.common.ProcessRecord

/**
 * The server's table of virtual app processes ("process_manager"). A process runs in one of the
 * host's FManifest.FREE_COUNT slots `:scN`: calling the slot's ProxyContentProvider$PN with
 * "_init_" makes Android start the slot process, hands it its AppConfig, and answers with its
 * IFActivityThread. The record goes when the process dies or is killed, and with it the records of
 * the services it ran (ActivityManagerService.processEnded).
 */
class ProcessManager private constructor() : IProcessManager.Stub(), ISystemService {
    /**
     * Guarded by locking the list itself; every read and write in this class does so.
     */
    private val records = ArrayList<ProcessRecord>()
    /** Serializes starts, so two callers never take one slot; records stays free for lookups. */
    private val startLock = Any()

    override fun systemReady() {}

    override fun systemStarted() {}

    /** The running process of package/process for userId, started in a free slot when missing. */
    override fun startProcess(processName: String?, packageName: String?, uid: Int, userId: Int, bindFlag: Int): ProcessRecord? =
        if (processName == null || packageName == null) null else synchronized(startLock) {
            // Lookup and launch both run under startLock, so two concurrent calls for the same
            // process end up with one record.
            findProcess(processName, packageName, userId) ?: launch(processName, packageName, uid, userId)
        }

    /** The running process of the app component [info] for userId, started when missing. */
    fun startProcess(info: ComponentInfo, userId: Int): ProcessRecord? =
        startProcess(info.processName, info.packageName, info.applicationInfo.uid, userId, -1)

    private fun launch(processName: String, packageName: String, uid: Int, userId: Int): ProcessRecord? {
        // Example: with slots 0 and 2 taken, slot 1 is chosen; when every slot is taken the result
        // is null and nothing is started.
        val fpid = synchronized(records) {
            (0 until FManifest.FREE_COUNT).firstOrNull { slot -> records.none { it.fpid == slot } }
        } ?: return null.also { LogUtils.e(TAG, "no free slot for $packageName/$processName") }
        // fpid names the slot. fuid is the host's uid, while uid is the virtual one passed in.
        val record = ProcessRecord().also {
            it.packageName = packageName
            it.processName = processName
            it.userId = userId
            it.uid = uid
            it.fpid = fpid
            it.fuid = FCore.hostUid
        }
        val config = AppConfig().also {
            it.packageName = packageName
            it.processName = processName
            it.userId = userId
            it.uid = uid
            it.fpid = fpid
        }
        val extras = Bundle().apply { putParcelable("_client_config_", config) }
        val answer = runCatching {
            // Calling the slot's authority makes Android start that process if it isn't running. A
            // thrown failure is logged and counts as no answer.
            FCore.getContext().contentResolver.call(Uri.parse("content://" + FManifest.getProxyAuthorities(fpid)), "_init_", null, extras)
        }.onFailure { LogUtils.e(TAG, "init of slot $fpid failed", it) }.getOrNull()
        // No bundle, or no "_client_" binder in it, means the launch failed: nothing is recorded
        // and the slot stays free.
        val thread = answer?.getBinder("_client_") ?: return null
        record.fActivityThread = ProcessRecord.asThread(thread)
        // This gives -1 when the process is not listed yet; registerClient sets the pid later from
        // the calling pid.
        record.pid = slotPid(fpid)
        // A process that died before this point is not recorded; a later death drops the record.
        if (runCatching { thread.linkToDeath({ remove(record) }, 0) }.isFailure) return null
        // The slot counts as taken only from this point.
        synchronized(records) { records.add(record) }
        LogUtils.i(TAG, "started $record")
        return record
    }

    /** Android names slot N's process `<host>:scN`; its pid is read from the running processes. */
    private fun slotPid(fpid: Int): Int {
        val am = FCore.getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Example: host package com.h and slot 2 look for com.h:sc2; no match, or no list at all,
        // gives -1.
        return am.runningAppProcesses?.firstOrNull { it.processName == "${FCore.hostPkg}:sc$fpid" }?.pid ?: -1
    }

    /** Takes the records [match] picks out of the table; the services they ran go with them. */
    private fun drop(match: (ProcessRecord) -> Boolean): List<ProcessRecord> =
        synchronized(records) { records.filter(match).also { records.removeAll(it) } }.onEach { ActivityManagerService.instance.processEnded(it) }

    private fun remove(record: ProcessRecord) {
        // Records are compared by identity, so a death notice removes only that record, never a
        // later one in the same slot.
        drop { it === record }
    }

    /**
     * Records leave the table before any kill; a record with pid -1 or 0 is dropped without one.
     */
    private fun kill(match: (ProcessRecord) -> Boolean) = drop(match).forEach { if (it.pid > 0) Process.killProcess(it.pid) }

    override fun findProcess(processName: String?, packageName: String?, userId: Int): ProcessRecord? = synchronized(records) {
        // The first match wins; startProcess, under startLock, never adds a second record for the
        // same process name, package and user.
        records.firstOrNull { it.processName == processName && it.packageName == packageName && it.userId == userId }
    }

    override fun getProcessByPid(pid: Int): ProcessRecord? = synchronized(records) { records.firstOrNull { it.pid == pid } }

    override fun getProcessesForPackage(packageName: String?, userId: Int): List<ProcessRecord> =
        synchronized(records) { records.filter { it.packageName == packageName && it.userId == userId } }

    /**
     * All three must match; a pid alone is not enough.
     */
    override fun killProcess(processName: String?, packageName: String?, pid: Int) =
        kill { it.pid == pid && it.processName == processName && it.packageName == packageName }

    override fun killPackage(packageName: String?, userId: Int) = kill { it.packageName == packageName && it.userId == userId }

    /**
     * The user is ignored, so the package's processes are killed for every user.
     */
    override fun forceStop(packageName: String?) = kill { it.packageName == packageName }

    /**
     * Empties the table and kills every recorded process.
     */
    override fun clearProcesses() = kill { true }

    /**
     * An unknown pid gives 0.
     */
    override fun getPriority(pid: Int): Int = getProcessByPid(pid)?.priority ?: 0

    /** Hands the process state to the app process and keeps it as its priority. */
    fun setPriority(pid: Int, priority: Int) {
        val record = getProcessByPid(pid) ?: return
        record.priority = priority
        // The priority is kept even when the call into the app process fails.
        runCatching { record.fActivityThread?.setProcessState(priority) }
    }

    override fun getDebugInfo(): String = synchronized(records) { records.joinToString("\n") }

    /** An app process names its IFActivityThread; the caller's pid becomes that record's pid. */
    override fun registerClient(appThread: IBinder?) {
        // Records are matched by binder; when no record holds this thread, nothing changes.
        synchronized(records) { records.firstOrNull { it.fActivityThread?.asBinder() == appThread } }?.pid = Binder.getCallingPid()
    }

    override fun unregisterClient(appThread: IBinder?) {
        // An unregistered process is dropped like a dead one, but is not killed.
        drop { it.fActivityThread?.asBinder() == appThread }
    }

    /** The package of the process making the current binder call. */
    val currentPackageName: String?
        get() = getProcessByPid(Binder.getCallingPid())?.packageName

    // The names other classes use for the calls above.
    fun findProcess(pid: Int) = getProcessByPid(pid)
    fun findRecord(pid: Int) = getProcessByPid(pid)
    fun findProcessRecord(pid: Int) = getProcessByPid(pid)
    fun getProcessRecord(pid: Int) = getProcessByPid(pid)
    fun stopPackage(packageName: String?, userId: Int) = killPackage(packageName, userId)
    fun killPackage(packageName: String?) = forceStop(packageName)
    fun clearAll() = clearProcesses()

    companion object {
        private const val TAG = "ProcessManager"
        // One instance per process, created with the class; get, getInstance and current all
        // return it.
        private val instance = ProcessManager()

        @JvmStatic
        fun get() = instance

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun current() = instance
    }
}
