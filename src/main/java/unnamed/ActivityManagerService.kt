package unnamed

import android.app.ActivityManager
import android.app.IServiceConnection
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Bundle
import android.os.IBinder
import com.zenvolix.lib.abs.ISystemService
import com.zenvolix.lib.common.AppConfig
import com.zenvolix.lib.common.am.PendingResultData
import com.zenvolix.lib.common.am.RunningAppProcesses
import com.zenvolix.lib.common.am.RunningServices

/**
 * The server's virtual activity manager ("activity_manager"): a launch goes through the activity
 * stack to a host stub activity, whose records answer the activity and task calls of virtual apps;
 * a preload starts the app's process in a free slot.
 */
class ActivityManagerService private constructor() : IFActivityManagerService.Stub(), ISystemService {
    private val stack by lazy { ActivityStackManager() }

    override fun systemReady() {}

    override fun systemStarted() {}

    override fun launch(intent: Intent, userId: Int) {
        stack.startActivity2(userId, intent, null, null, null, -1, 0, null)
    }

    override fun preloadApplication(packageName: String, processName: String, userId: Int) =
        startProcess(packageName, processName, userId)

    override fun startProcess(packageName: String, processName: String, userId: Int) {
        val info = PackageManagerService.get().getApplicationInfo(packageName, 0, userId) ?: return
        ProcessManager.get().startProcess(processName, packageName, info.uid, userId, -1)
    }

    override fun startActivity(
        userId: Int, intent: Intent, resolvedType: String?, resultTo: IBinder?, resultWho: String?,
        requestCode: Int, flags: Int, options: Bundle?
    ): Int = stack.startActivity2(userId, intent, resolvedType, resultTo, resultWho, requestCode, flags, options)

    override fun startActivities(
        userId: Int, intents: Array<Intent>?, resolvedTypes: Array<String>?, resultTo: IBinder?, options: Bundle?
    ): Int {
        intents?.forEachIndexed { i, intent ->
            stack.startActivity2(userId, intent, resolvedTypes?.getOrNull(i), resultTo, null, -1, 0, options)
        }
        return 0
    }

    override fun onActivityCreated(record: IBinder, token: IBinder) {
        stack.onActivityCreated(record as? ActivityRecord ?: return, token)
    }

    override fun activityResumed(token: IBinder) = stack.onActivityResumed(token)

    /** A pause changes no record: the activity stays where it is in its task. */
    override fun activityPaused(token: IBinder) {}

    override fun activityDestroyed(token: IBinder) = stack.onActivityDestroyed(token)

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
            ActivityManager.RunningAppProcessInfo(it.processName, it.pid, arrayOf(it.packageName)).apply {
                uid = it.uid
                importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }
        }
    )

    override fun getAppConfig(packageName: String, processName: String, userId: Int): AppConfig? = TODO()

    override fun getProviderBinder(info: ProviderInfo): IBinder? = TODO()

    override fun getServices(packageName: String, userId: Int): RunningServices = TODO()

    override fun startServiceAsync(intent: Intent, resolvedType: String?, userId: Int): Unit = TODO()

    override fun bindService(intent: Intent, connection: IServiceConnection?, resolvedType: String?, userId: Int): Intent? = TODO()

    override fun stopService(intent: Intent, resolvedType: String?, userId: Int): Int = TODO()

    override fun publishService(component: ComponentName, token: IBinder, startId: Int, userId: Int): Unit = TODO()

    override fun unbindService(connection: IServiceConnection, userId: Int): Unit = TODO()

    override fun peekService(intent: Intent, resolvedType: String?, userId: Int): IBinder? = TODO()

    override fun getBroadcastIntent(intent: Intent, resolvedType: String?, userId: Int): Intent? = TODO()

    override fun dispatchBroadcast(intent: Intent, data: PendingResultData, userId: Int): Unit = TODO()

    override fun saveIntentSender(sender: IBinder, packageName: String?, type: Int, intents: Array<Intent>, uid: Int, userId: Int): Unit = TODO()

    override fun getPackageForIntentSender(sender: IBinder, userId: Int): String? = TODO()

    override fun getUidForIntentSender(sender: IBinder, userId: Int): Int = TODO()

    override fun sendIntentSender(sender: IBinder, userId: Int): Unit = TODO()

    companion object {
        @JvmField
        val instance = ActivityManagerService()
    }
}
