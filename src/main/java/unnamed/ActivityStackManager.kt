/*
 * Tracks virtual activities per package and user and launches them through host proxy activities.
 * startActivity resolves the target and refuses blocked ones. It then records an ActivityRecord in
 * the task keyed by package and user, starts the process, picks a transparent or opaque proxy from
 * the target's window theme, attaches the stub data to the proxy intent and hands it to the system
 * activity manager. The record stays in a pending set until onActivityCreated binds it to a token,
 * or the main-thread handler drops it after two seconds. Later lifecycle callbacks keep each
 * task's list ordered with its top activity last, and the query methods read that order under the
 * packageRecords lock.
 */
package unnamed

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.content.res.TypedArray
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.util.Log
import com.zenvolix.lib.FCore
import com.zenvolix.lib.client.proxy.FManifest
import com.zenvolix.lib.client.proxy.record.ProxyActivityRecord
import com.zenvolix.lib.utils.compat.BuildCompat
import com.zenvolix.mirror.android.app.ApplicationThreadNativeStatic
import com.zenvolix.mirror.android.app.IApplicationThreadOreoStubStatic
import com.zenvolix.mirror.android.content.res.AssetManagerContext
import com.zenvolix.mirror.android.content.res.AssetManagerStatic
import java.util.HashSet
import java.util.UUID
import top.niunaijun.blackreflection.BlackReflection

class ActivityStackManager {
    /**
     * Tasks are keyed as package@userId, e.g. "com.example@0"; the map keeps insertion order, so
     * sortPackageRecords can change iteration order by rebuilding it.
     */
    private val packageRecords: MutableMap<String, Task> = mutableMapOf()
    private val activityManager: ActivityManager =
        FCore.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    /**
     * Records launched but not yet reported created; each leaves on creation or when the delayed
     * handler message arrives.
     */
    private val pendingRecords = HashSet<ActivityRecord>()

    /**
     * Resolved once on first use; startActivity sends the proxy intent through it.
     */
    val activityManagerContext by lazy {
        Logger.asInterface(Logger.singleton().default)
    }

    fun startActivity(
        userId: Int,
        intent: Intent,
        resolvedType: String?,
        resultTo: IBinder?,
        resultWho: String?,
        requestCode: Int,
        flags: Int,
        options: Bundle?
    ): Int {
        // Reorders tasks so that later scans visit those with more activities first.
        synchronized(packageRecords) { sortPackageRecords() }
        val resolveActivity = PackageManagerService.get().resolveActivity(intent, PackageManager.GET_ACTIVITIES, resolvedType, userId)

        // An intent that resolves to no activity returns 0 without launching anything.
        val activityInfo = resolveActivity?.activityInfo ?: return 0

        Logger.log("ActivityStack", "startActivityLocked : $activityInfo")

        // A blocked activity also returns 0, the same value a started launch returns.
        if (RuleManager.isActivityBlocked(
                userId,
                activityInfo.packageName,
                activityInfo.processName,
                activityInfo.name
            )
        ) {
            return 0
        }

        val activityRecord = ActivityRecord()
        activityRecord.intent = intent
        activityRecord.info = activityInfo
        activityRecord.component = ComponentName(activityInfo.packageName, activityInfo.name)
        activityRecord.resultTo = resultTo
        activityRecord.userId = userId
        // Every activity of one package and user joins the same Task.
        activityRecord.task = getPackageRecord(activityInfo.packageName, userId)

        // The delayed message carries this record, so after 2000 ms the handler removes exactly
        // this one unless onActivityCreated already has.
        synchronized(pendingRecords) {
            pendingRecords.add(activityRecord)
            val msg = Message.obtain(handler, 0, activityRecord)
            handler.sendMessageDelayed(msg, 2000)
        }

        val stubActivityRecord =
            ProxyActivityRecord(userId, activityInfo, intent, activityRecord)

        // A null process record aborts the launch with a RuntimeException; the returned fpid then
        // selects the proxy class.
        val processRecord = ProcessManager.get().startProcess(
            activityInfo.processName,
            activityInfo.packageName,
            activityInfo.applicationInfo.uid,
            userId,
            -1
        ) ?: throw RuntimeException("Unable to create process, name:${activityInfo.name}")

        val fpid = processRecord.fpid

        val targetIntent = Intent()
        var ta: TypedArray? = null
        try {
            FCore.context.apply {
                val applicationInfo = activityInfo.applicationInfo
                val pkgSetting =
                    PackageManagerService.get().getPackageSettings(applicationInfo.packageName)
                // Builds Resources on the guest APK path, so the theme ids from its activity info
                // resolve against that package's own resources.
                var resources: Resources? = null
                if (pkgSetting != null) {
                    val assetManager =
                        BlackReflection.create(AssetManagerStatic::class.java, null, false)._new()
                    val asset =
                        BlackReflection.create(AssetManagerContext::class.java, assetManager, false)
                    asset.addAssetPath(pkgSetting.pkg!!.apkPath)
                    val hostResources = this.resources
                    resources =
                        Resources(assetManager, hostResources.displayMetrics, hostResources.configuration)
                }
                val theme = activityInfo.theme
                // Uses the activity theme, or the application theme when the activity's is 0;
                // missing package settings leave resources null, and the resulting exception goes
                // to the catch below.
                val typedArray = resources!!.newTheme()
                    .obtainStyledAttributes(
                        if (theme != 0) theme else applicationInfo.theme,
                        Logger.styleable().Window()
                    )
                ta = typedArray
                val windowIsTranslucent = typedArray.getBoolean(
                    Logger.styleable().Window_windowIsTranslucent().toInt(), false
                )

                if (windowIsTranslucent) {
                    targetIntent.component =
                        ComponentName(
                            FCore.hostPkg,
                            FManifest.getProxyTransparentActivity(intent, activityInfo, fpid, activityRecord)
                        )
                } else {
                    targetIntent.component =
                        ComponentName(
                            FCore.hostPkg,
                            FManifest.getProxyActivity(intent, activityInfo, fpid, activityRecord)
                        )
                }
                Logger.log("ActivityStack", "$activityInfo, windowIsTranslucent: $windowIsTranslucent")
            }
        } catch (e: Throwable) {
            // Any failure in the theme lookup falls back to the opaque proxy, so
            // targetIntent.component is set on every path that reaches the code after this block.
            e.printStackTrace()
            targetIntent.component =
                ComponentName(
                    FCore.hostPkg,
                    FManifest.getProxyActivity(intent, activityInfo, fpid, activityRecord)
                )
        } finally {
            // Runs on both paths, so the TypedArray is recycled even when the lookup throws.
            ta?.recycle()
        }

        activityRecord.proxyComponentName = targetIntent.component!!
        activityRecord.proxyIntent = targetIntent
        // Attaches the real intent, activity info, record and user to the proxy intent through
        // saveStub.
        ProxyActivityRecord.saveStub(
            targetIntent,
            intent,
            stubActivityRecord.mActivityInfo,
            stubActivityRecord.mActivityRecord,
            stubActivityRecord.mUserId
        )

        // A fresh random action keeps each proxy intent distinct from earlier ones even when the
        // component is the same.
        targetIntent.action = UUID.randomUUID().toString()
        targetIntent.addFlags(intent.flags)
        // 移除REORDER_TO_FRONT参数
        targetIntent.flags = targetIntent.flags clearFlag Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        Tracer.get("ActivityStack").log(Log.DEBUG, "$targetIntent")

        val packageRecord = getPackageRecord(activityInfo.packageName, userId)

        // Moves a system task to the front when its top activity is this package's current top
        // proxy, or for any launcher intent, and stops at the first such task. With no top record
        // the loop does nothing; runCatching swallows failures.
        val runningTasks = activityManager.getRunningTasks(Int.MAX_VALUE)
        runCatching {
            for (task in runningTasks) {
                val topRecord = packageRecord.topActivity ?: continue
                if (topRecord.proxyComponentName == task.topActivity
                    || intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                ) {
                    // Q and later read taskId; older releases read id.
                    val tid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) task.taskId else task.id
                    activityManager.moveTaskToFront(tid, ActivityManager.MOVE_TASK_WITH_HOME)
                    break
                }
            }
        }
        // The host's application thread, wrapped as an IApplicationThread, is passed as the
        // caller.
        val thread = ActivityThreadHook.instance.appThread
        val caller = if (BuildCompat.isOreo()) {
            BlackReflection.create(IApplicationThreadOreoStubStatic::class.java, null, false)
                .asInterface(thread)
        } else {
            BlackReflection.create(ApplicationThreadNativeStatic::class.java, null, false)
                .asInterface(thread)
        }

        try {
            // The debug, native-debugging and allocation-tracking start flags are stripped before
            // forwarding; an exception is only printed, and the method still returns 0.
            activityManagerContext.startActivity(
                caller,
                FCore.hostPkg,
                targetIntent,
                resolvedType,
                resultTo,
                resultWho,
                requestCode,
                flags clearFlag ActivityManager.START_FLAG_DEBUG clearFlag ActivityManager.START_FLAG_NATIVE_DEBUGGING clearFlag ActivityManager.START_FLAG_TRACK_ALLOCATION,
                null,
                options
            )
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        return 0
    }

    /**
     * Clears the flag's bits, since not(not a or f) equals a and not f; e.g. 0b0110 clearFlag
     * 0b0010 gives 0b0100.
     */
    private infix fun Int.clearFlag(flag: Int) = (this.inv() or flag).inv()

    /**
     * Scans only the user's tasks; the break leaves just the inner loop, so if the token sits in
     * several tasks, the match in the last one scanned wins. A null token gives null.
     */
    fun findRecordByToken(userId: Int, token: IBinder?): ActivityRecord? {
        token ?: return null

        var target: ActivityRecord? = null
        for (record in packageRecords.values) {
            if (userId != record.userId) {
                continue
            }
            for (activityRecord in record.activityRecords) {
                if (activityRecord.activityToken == token) {
                    target = activityRecord
                    break
                }
            }
        }
        return target
    }

    /** One task per package and virtual user. */
    private fun getPackageRecord(packageName: String, userId: Int): Task = synchronized(packageRecords) {
        // Creates and stores the task on first use, so repeated calls with the same key return the
        // same Task.
        var packageRecord = packageRecords["$packageName@$userId"]
        if (packageRecord == null) {
            packageRecord = Task(packageName, userId)
            packageRecords["$packageName@$userId"] = packageRecord
        }
        packageRecord
    }

    /** The client made the activity of [record] under [token]: it becomes the top of its task. */
    fun onActivityCreated(record: ActivityRecord, token: IBinder) {
        // Once the record leaves the pending set, the later delayed message has nothing to remove.
        synchronized(pendingRecords) { pendingRecords.remove(record) }
        record.activityToken = token
        moveToTop(record)
    }

    /**
     * Removing and then appending moves the record to the end of its list, which is the top; a
     * record not yet listed is simply appended.
     */
    private fun moveToTop(record: ActivityRecord) = synchronized(packageRecords) {
        record.task.activityRecords.remove(record)
        record.task.activityRecords.add(record)
    }

    /**
     * Visits tasks in map order and returns the newest matching record from the first task that
     * has one.
     */
    private fun findRecord(token: IBinder): ActivityRecord? = synchronized(packageRecords) {
        packageRecords.values.firstNotNullOfOrNull { task -> task.activityRecords.lastOrNull { it.activityToken == token } }
    }

    /** A resumed activity is the top of its task. */
    fun onActivityResumed(token: IBinder) {
        // A token with no record is ignored.
        moveToTop(findRecord(token) ?: return)
    }

    /** A finished or destroyed activity leaves its task; an empty task is dropped. */
    fun onActivityDestroyed(token: IBinder) = synchronized(packageRecords) {
        val record = findRecord(token) ?: return
        record.task.activityRecords.remove(record)
        // Removing through values drops the map entry, so the next getPackageRecord for that key
        // creates a fresh Task.
        if (record.task.activityRecords.isEmpty()) packageRecords.values.remove(record.task)
    }

    /** The task id of the activity, or -1; with [onlyRoot], -1 unless it is the task's first activity. */
    fun getTaskForActivity(token: IBinder, onlyRoot: Boolean, userId: Int): Int = synchronized(packageRecords) {
        val record = findRecordByToken(userId, token) ?: return -1
        // With onlyRoot the record must be, by identity, the first and oldest entry of its task's
        // list.
        if (onlyRoot && record.task.activityRecords.first() !== record) -1 else record.task.taskId
    }

    /** The user's tasks of [packageName], at most [maxNum]. */
    fun getTasks(maxNum: Int, packageName: String, userId: Int): List<ActivityManager.RunningTaskInfo> =
        synchronized(packageRecords) {
            // Tasks without activities are skipped; map order, as set by sortPackageRecords,
            // decides which tasks fall inside maxNum.
            packageRecords.values.filter { it.packageName == packageName && it.userId == userId && it.activityCount > 0 }
                .take(maxNum).map { task ->
                    ActivityManager.RunningTaskInfo().apply {
                        taskId = task.taskId
                        id = task.taskId
                        // The base is the oldest record in the list; the top comes from the task.
                        baseActivity = task.activityRecords.first().component
                        topActivity = task.topActivity!!.component
                        numActivities = task.activityCount
                        isRunning = true
                        // a task crosses to the app's process only with a window token (R on)
                        if (BuildCompat.isR()) token = task.windowToken
                    }
                }
        }

    /** The activity that started the one of [token] for a result. */
    fun getCallingActivity(token: IBinder, userId: Int): ComponentName? = synchronized(packageRecords) {
        val record = findRecordByToken(userId, token) ?: return null
        // A record with no resultTo, or whose caller has no record, yields null.
        findRecordByToken(userId, record.resultTo)?.component
    }

    /** The stub that shows the user's newest record of [component], or the component itself. */
    fun proxyComponent(component: ComponentName, userId: Int): ComponentName = synchronized(packageRecords) {
        // The flattened list follows map order and then list order, so the last match is the
        // newest record in the last task holding the component.
        packageRecords.values.filter { it.userId == userId }.flatMap { it.activityRecords }
            .lastOrNull { it.component == component }?.proxyComponentName ?: component
    }

    private fun sortPackageRecords() {
        // Exceptions here are swallowed and leave the order unchanged.
        runCatching {
            // descending by activityCount
            val newSort = packageRecords.entries
                .sortedByDescending {
                    it.value.activityCount
                }.associate {
                    it.key to it.value
                }
            packageRecords.clear()
            packageRecords.putAll(newSort)
        }
    }

    /**
     * Runs on the main thread; message 0 is the two-second pending timeout posted by
     * startActivity.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> {
                    val record = msg.obj as ActivityRecord
                    synchronized(pendingRecords) { pendingRecords.remove(record) }
                }
            }
        }
    }
}
