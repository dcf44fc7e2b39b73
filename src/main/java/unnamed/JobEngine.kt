/*
 * Serves the IJobService binder that the host's job service hands to the system, and routes each
 * call to the virtual app's own JobService. startJob looks up the host job id in
 * JobSchedulerService, then either reuses a live app service from appServices or binds a new one
 * in the app's process. It forwards a copy of the parameters that carries the app's job id and a
 * CallbackRelay. The other calls reach the app only when both the record and a live bound service
 * exist; otherwise they are dropped silently. CallbackRelay puts the host job id back into each
 * callback before passing it to the system.
 */
package unnamed

import android.app.job.IJobService
import android.app.job.JobParameters
import android.app.job.JobWorkItem
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * What Android binds for a job (ProxyJobService): the host job is mapped back to the virtual one
 * (JobSchedulerService.findJob), the app's process is started and the app's own JobService bound
 * there. Each call reaches it with the app's job id and a callback that answers the host under the
 * host job id.
 */
class JobEngine {
    /** The app's JobService by host job id, bound when the job first starts. */
    private val appServices = HashMap<Int, IJobService>()

    val service: IInterface = object : IJobService.Stub() {
        override fun startJob(params: JobParameters) {
            val job = JobSchedulerService.instance.findJob(params.jobId)
            // A cached service is used only while its binder is alive; otherwise a fresh bind
            // replaces the entry under the same host id. With no job record, no bind is tried.
            val app = job?.let { appService(params.jobId) ?: bind(it)?.also { s -> synchronized(appServices) { appServices[params.jobId] = s } } }
            if (job == null || app == null) {
                // No virtual job (or its app) any more: the host job ends here.
                params.callback.acknowledgeStartMessage(params.jobId, false)
                return
            }
            // The app sees its own job id, while its acknowledgements and finish calls go back to
            // the system through the relay under the host id.
            app.startJob(appParams(params, job))
        }

        override fun stopJob(params: JobParameters) = forward(params) { app, p -> app.stopJob(p) }

        override fun onNetworkChanged(params: JobParameters) = forward(params) { app, p -> app.onNetworkChanged(p) }

        override fun getTransferredDownloadBytes(params: JobParameters, item: JobWorkItem?) =
            forward(params) { app, p -> app.getTransferredDownloadBytes(p, item) }

        override fun getTransferredUploadBytes(params: JobParameters, item: JobWorkItem?) =
            forward(params) { app, p -> app.getTransferredUploadBytes(p, item) }
    }

    private fun appService(hostId: Int): IJobService? =
        synchronized(appServices) { appServices[hostId]?.takeIf { it.asBinder().isBinderAlive } }

    private fun forward(params: JobParameters, call: (IJobService, JobParameters) -> Unit) {
        // For an unknown host id, or an app service that was never bound or has died, this returns
        // without calling the app.
        val job = JobSchedulerService.instance.findJob(params.jobId) ?: return
        call(appService(params.jobId) ?: return, appParams(params, job))
    }

    /** Starts the job's app process and binds its JobService there (IFActivityThread). */
    private fun bind(job: JobSchedulerService.JobRecord): IJobService? {
        // Any missing step (no service info, no process, no activity thread) makes bind return
        // null, which startJob treats like a missing job.
        val info = PackageManagerService.get().getServiceInfo(job.jobInfo.service, 0, job.userId) ?: return null
        val thread = ProcessManager.get().startProcess(info, job.userId)?.fActivityThread ?: return null
        val token = Binder()
        val intent = Intent().setComponent(job.jobInfo.service)
        // The same token and intent are then passed to peekService to look up the binder of this
        // bind; a null result ends the job in startJob.
        thread.bindService(token, info, intent)
        return thread.peekService(token, intent)?.let { IJobService.Stub.asInterface(it) }
    }

    private fun appParams(params: JobParameters, job: JobSchedulerService.JobRecord): JobParameters =
        copyWith(params, JobParameters.CREATOR, "jobId" to job.jobInfo.id, "callback" to CallbackRelay(params.callback.asBinder(), params.jobId))

    /** The host's IJobCallback for the app: every call, whose first argument is the job id, goes on under the host id. */
    private class CallbackRelay(private val host: IBinder, private val hostId: Int) : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // Codes outside the user call range, such as interface queries and pings, get Binder's
            // default handling.
            if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(DESCRIPTOR)
            // The app's job id is read and dropped; the remaining arguments are copied unchanged
            // after the host id.
            data.readInt()
            val out = Parcel.obtain()
            try {
                out.writeInterfaceToken(DESCRIPTOR)
                out.writeInt(hostId)
                out.appendFrom(data, data.dataPosition(), data.dataAvail())
                // The reply parcel and flags pass straight through, so the system's answer and any
                // oneway behaviour are kept.
                return host.transact(code, out, reply, flags)
            } finally {
                out.recycle()
            }
        }

        companion object {
            const val DESCRIPTOR = "android.app.job.IJobCallback"
        }
    }
}
