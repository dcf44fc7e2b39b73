/*
 * Keeps the virtual apps' jobs in one map keyed by host job id and mirrors each job onto the
 * host's JobScheduler. enqueue picks or reuses a host id and stores the record under the lock. It
 * then schedules a copy of the app's JobInfo that carries the host id and names the host's proxy
 * job service. Cancellations remove records first and cancel the host jobs afterwards. A job
 * counts as pending only while the host still lists its host id, and JobEngine reads records back
 * through findJob when the host runs a job.
 */
package unnamed

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.app.job.JobWorkItem
import android.content.ComponentName
import android.content.pm.ParceledListSlice
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import com.zenvolix.lib.FCore
import com.zenvolix.lib.abs.ISystemService
import com.zenvolix.lib.client.proxy.FManifest
import com.zenvolix.lib.utils.compat.BuildCompat

/**
 * The virtual apps' jobs (FIJobScheduler), kept per user and package. Each is scheduled on the
 * host's JobScheduler under a host job id with the host's ProxyJobService as its service; when
 * Android runs it, JobEngine finds the virtual job again by that id (findJob).
 */
class JobSchedulerService private constructor() : ISystemService {
    /** A virtual job: the app's own JobInfo and the id of the host job that stands for it. */
    class JobRecord(val userId: Int, val packageName: String, val jobInfo: JobInfo, val hostId: Int)

    /** By host job id. */
    private val jobs = HashMap<Int, JobRecord>()
    /**
     * The next host id to try; an id still held by a record in jobs is skipped.
     */
    private var nextHostId = 1

    private val host: JobScheduler
        get() = FCore.getContext().getSystemService(JobScheduler::class.java)!!

    override fun systemReady() {}

    override fun systemStarted() {}

    fun schedule(userId: Int, jobInfo: JobInfo): Int = enqueue(userId, jobInfo, null)

    /** A job of the same app, user and id is replaced, as Android does; it keeps its host id. */
    fun enqueue(userId: Int, jobInfo: JobInfo, work: JobWorkItem?): Int {
        val packageName = jobInfo.service.packageName
        val hostId = synchronized(jobs) {
            // Reuses the host id of an existing job with the same package, user and job id, so
            // rescheduling replaces the host job rather than adding one.
            val id = jobs.values.firstOrNull { it.packageName == packageName && it.userId == userId && it.jobInfo.id == jobInfo.id }?.hostId
                ?: generateSequence(nextHostId) { it + 1 }.first { it !in jobs }.also { nextHostId = it + 1 }
            jobs[id] = JobRecord(userId, packageName, jobInfo, id)
            id
        }
        // Built outside the lock as a parceled copy in which only jobId and service are changed.
        val hostJob = copyWith(jobInfo, JobInfo.CREATOR, "jobId" to hostId, "service" to ComponentName(FCore.hostPkg, FManifest.getProxyJobService()))
        // The host scheduler's result code goes back to the caller unchanged.
        return if (work == null) host.schedule(hostJob) else host.enqueue(hostJob, work)
    }

    fun cancel(packageName: String, userId: Int, jobId: Int) = cancelWhere { it.packageName == packageName && it.userId == userId && it.jobInfo.id == jobId }

    fun cancelAll(packageName: String, userId: Int) = cancelWhere { it.packageName == packageName && it.userId == userId }

    private fun cancelWhere(match: (JobRecord) -> Boolean) {
        // Matching records are collected and removed under the lock; the host cancel calls run
        // after the lock is released.
        val removed = synchronized(jobs) { jobs.values.filter(match).onEach { jobs.remove(it.hostId) } }
        removed.forEach { host.cancel(it.hostId) }
    }

    /** In the form IJobScheduler.getAllPendingJobs has on this release (by namespace from API 34). */
    fun getAllPendingJobs(packageName: String, userId: Int): Any {
        val list = pendingJobs(packageName, userId)
        return when {
            // From API 34 the answer is a map keyed by namespace, and every job goes under the
            // null (default) namespace.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> mapOf<String?, ParceledListSlice<JobInfo>>(null to ParceledListSlice(list))
            // From Oreo up to API 33 the list travels inside a ParceledListSlice; earlier releases
            // take the plain list.
            BuildCompat.isOreo() -> ParceledListSlice(list)
            else -> list
        }
    }

    fun getPendingJob(packageName: String, userId: Int, jobId: Int): JobInfo? =
        pendingJobs(packageName, userId).firstOrNull { it.id == jobId }

    /** The app's jobs whose host job is still pending: a job that ran or that the host dropped is not. */
    private fun pendingJobs(packageName: String, userId: Int): List<JobInfo> {
        // The host's pending ids are read before the lock is taken, so no host call runs while
        // jobs is locked.
        val onHost = host.allPendingJobs.mapTo(HashSet()) { it.id }
        return synchronized(jobs) {
            jobs.values.filter { it.packageName == packageName && it.userId == userId && it.hostId in onHost }.map { it.jobInfo }
        }
    }

    /** The virtual job the host job [hostId] stands for, or null. */
    fun findJob(hostId: Int): JobRecord? = synchronized(jobs) { jobs[hostId] }

    companion object {
        @JvmField
        val instance = JobSchedulerService()
    }
}

/** A copy of [value] made through a parcel, with the named private fields set anew. */
fun <T : Parcelable> copyWith(value: T, creator: Parcelable.Creator<T>, vararg fields: Pair<String, Any?>): T {
    val parcel = Parcel.obtain()
    val copy = try {
        value.writeToParcel(parcel, 0)
        // Rewinding to position 0 lets the creator read back what was just written.
        parcel.setDataPosition(0)
        creator.createFromParcel(parcel)
    } finally {
        parcel.recycle()
    }
    // Fields are set by reflection on the copy only, so the original value is left unchanged.
    for ((name, fieldValue) in fields) FieldAccessor.of(copy).field(name).set(copy, fieldValue)
    return copy
}
