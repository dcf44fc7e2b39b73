/*
 * Intercepts calls on the platform job scheduler binder interface and answers them from an
 * in-process JobSchedulerService. Each nested MethodProxy is matched to one interface method by
 * its annotation. Its hook pulls the needed arguments out of the raw argument array by type and
 * tags the call with the caller's user id, adding the package name for cancel and query calls. The
 * hook then returns the service's answer as the binder result. None of the hooks use the original
 * Method or the result callback.
 */
package com.zenvolix.lib.system.proxy

import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.os.Build
import androidx.annotation.RequiresApi
import com.zenvolix.lib.system.binder.FInvocationHandler
import com.zenvolix.lib.system.proxy.hook.ProxyMethod
import unnamed.InvocationResultHook
import unnamed.JobSchedulerService
import unnamed.MethodProxy
import unnamed.ProxyTarget
import unnamed.ServiceProxy
import java.lang.reflect.Method

@ProxyTarget("android.app.job.IJobScheduler")
class FIJobScheduler : ServiceProxy() {

    @ProxyMethod("schedule")
    class Schedule : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook
        ): Any {
            // The JobInfo is found by type: from API 34 on a namespace comes before it. Without one
            // the call throws here instead of reaching the service.
            val jobInfo = FInvocationHandler.getFirstParam(args, JobInfo::class.java) as JobInfo
            // Only the user id goes with the job; the caller's package name is not passed here.
            return JobSchedulerService.instance.schedule(userSpace.userId, jobInfo)
        }
    }

    /**
     * Limited to API 26 and later, since JobWorkItem only exists from that level.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @ProxyMethod("enqueue")
    class Enqueue : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook
        ): Any {
            val jobInfo = FInvocationHandler.getFirstParam(args, JobInfo::class.java) as JobInfo
            // A missing JobWorkItem returns -1 before the service sees the call, while a missing
            // JobInfo on the line above throws instead.
            val work = FInvocationHandler.getFirstParam(args, JobWorkItem::class.java) as JobWorkItem? ?: return -1
            return JobSchedulerService.instance.enqueue(userSpace.userId, jobInfo, work)
        }
    }

    @ProxyMethod("cancel")
    class Cancel : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook
        ): Any {
            // The job id is the first boxed Integer in the arguments; if there is none, the
            // non-null cast throws.
            val jobId = FInvocationHandler.getFirstParam(args, Int::class.javaObjectType) as Int
            JobSchedulerService.instance.cancel(userSpace.packageName, userSpace.userId, jobId)
            // The interface method returns nothing, so Unit only satisfies the non-null Any return
            // type.
            return Unit
        }
    }

    @ProxyMethod("cancelAll")
    class CancelAll : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook
        ): Any {
            JobSchedulerService.instance.cancelAll(userSpace.packageName, userSpace.userId)
            // The service's result is not used; the caller always gets 0.
            return 0
        }
    }

    @ProxyMethod("getAllPendingJobs")
    class GetAllPendingJobs : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook
        ): Any {
            return JobSchedulerService.instance.getAllPendingJobs(userSpace.packageName, userSpace.userId)
        }
    }

    /**
     * Limited to API 24 and later, where getPendingJob exists on the platform.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    @ProxyMethod("getPendingJob")
    class GetPendingJob : MethodProxy() {
        /**
         * The return type is Any?, so a null from the service passes through as the binder result.
         */
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook
        ): Any? {
            val jobId = FInvocationHandler.getFirstParam(args, Int::class.javaObjectType) as Int
            return JobSchedulerService.instance.getPendingJob(
                userSpace.packageName,
                userSpace.userId,
                jobId
            )
        }
    }

}
