/*
 * Intercepts activity-related binder calls from an app running inside a user space, and either
 * answers them from the framework's own activity manager service or lets the original call
 * proceed. Each nested class is a MethodProxy registered by @ProxyMethod under the intercepted
 * method's name. Its hook receives the UserSpace, the reflected Method, the raw argument array and
 * an InvocationResultHook whose getResult performs the original call. StartActivity rewrites
 * intent URIs into paths exposed through the proxy FileProvider, resolves the target through
 * PackageManagerService, and then shows a chooser, defers to the system, or starts the activity
 * through ActivityManagerServiceHolder. Argument positions that shift between platform versions
 * are picked with BuildCompat.isR().
 */
package com.zenvolix.lib.system.proxy

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.provider.MediaStore
import com.zenvolix.lib.FCore
import com.zenvolix.lib.client.ChooseActivity
import com.zenvolix.lib.client.proxy.FManifest
import com.zenvolix.lib.system.binder.FInvocationHandler
import com.zenvolix.lib.system.binder.FInvocationHandler.UserSpace
import com.zenvolix.lib.system.proxy.hook.ProxyMethod
import com.zenvolix.lib.system.proxy.provider.FileProvider
import com.zenvolix.lib.utils.compat.BuildCompat
import java.io.File
import java.lang.reflect.Method
import java.util.Locale
import unnamed.ActivityArgs
import unnamed.ActivityManagerServiceHolder
import unnamed.FieldAccessor
import unnamed.InvocationResultHook
import unnamed.Logger
import unnamed.MethodProxy
import unnamed.PackageManagerService

/**
 * Activity 通用hook方法
 */
class FActivityCommon {

    @ProxyMethod(value = "startActivity")
    class StartActivity : MethodProxy() {

        /**
         * Looks first at the version-specific slot (3 on R and later, 2 before), then falls back
         * to the first Intent anywhere in the array. A null array, or one with no Intent, yields
         * null.
         */
        private fun Array<Any?>?.getIntent(): Intent? {
            if (this == null) {
                return null
            }
            val index = if (BuildCompat.isR()) 3 else 2
            if (this[index] is Intent) {
                return this[index] as Intent
            }
            for (item in this) {
                if (item is Intent) return item
            }
            return null
        }

        /**
         * Image capture targets are rewritten the same way as the main data URI. The string
         * getPathForUri returns is used as a file path, for both EXTRA_OUTPUT and every ClipData
         * item. Any failure, including a missing activityThread, is swallowed by runCatching and
         * leaves the rest of the intent unchanged.
         */
        private fun handleIntent(intent: Intent, userSpace: UserSpace) {
            if (
                intent.action == MediaStore.ACTION_IMAGE_CAPTURE
            ) {
                kotlin.runCatching {
                    val uri = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
                    val path = userSpace.activityThread!!.getPathForUri(uri)
                    val newUri = path?.let {
                        // On N and later the mapped path is wrapped in a content URI from the
                        // proxy FileProvider authority; older versions use a plain file URI. The
                        // same choice is repeated below for ClipData items and in hook.
                        if (BuildCompat.isN()) {
                            FileProvider.create(
                                FCore.get().context,
                                FManifest.getProxyFileProvider()
                            ).getUriForFile(File(it))
                        } else {
                            Uri.fromFile(File(it))
                        }
                    }
                    // an output with no mapped path is the caller's own target and stays as it is
                    if (newUri != null) intent.putExtra(MediaStore.EXTRA_OUTPUT, newUri)
                    // ClipData.Item exposes no URI setter, so each item's private mUri field is
                    // overwritten reflectively. Items whose URI maps to no path keep their
                    // original URI.
                    intent.clipData?.apply {
                        for (i in 0 until itemCount) {
                            val u = getItemAt(i).uri
                            val itemPath = userSpace.activityThread!!.getPathForUri(u)
                            if (itemPath != null) {
                                val ac = FieldAccessor.of(getItemAt(i))
                                val fo = ac.field("mUri")
                                fo.set(
                                    fo.target,
                                    if (BuildCompat.isN()) {
                                        FileProvider.create(
                                            FCore.get().context,
                                            FManifest.getProxyFileProvider()
                                        ).getUriForFile(File(itemPath))
                                    } else {
                                        Uri.fromFile(File(itemPath))
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }

        /**
         * Order matters here. Package names in args are rewritten and capture targets remapped
         * before any resolution, so every later step sees the rewritten intent. Every path returns
         * 0 unless the original call is delegated through callBack.getResult.
         */
        override fun hook(
            userSpace: UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook
        ): Any? {
            val intent = args.getIntent()
            Logger.log("FActivityCommon", "Hook in : $intent")
            // If getIntent found nothing, the !! throws before anything is rewritten. Every return
            // inside this run block is a non-local return from hook, because run is inline.
            return intent!!.run {
                FInvocationHandler.replaceAppPkg(userSpace, args)
                handleIntent(this, userSpace)
                var path: String? = null
                // path is only computed when activityThread is present. Without it path stays
                // null, so neither the package-archive branch nor the content remapping below
                // applies.
                userSpace.activityThread?.let {
                    path = it.getPathForUri(this.data)
                    // A package-archive intent never reaches the resolution below. It either runs
                    // the original call with remapped data, or returns 0 without starting
                    // anything, for example when path is null or empty.
                    if (this.type == "application/vnd.android.package-archive") {
                        if (null != path && path!!.isNotEmpty()) {
                            val uri: Uri? = run {
                                try {
                                    path?.let {
                                        if (BuildCompat.isN()) {
                                            FileProvider.create(
                                                FCore.get().context,
                                                FManifest.getProxyFileProvider()
                                            ).getUriForFile(File(it))
                                        } else {
                                            Uri.fromFile(File(it))
                                        }
                                    }
                                } catch (e: Throwable) {
                                    e.printStackTrace()
                                    return 0
                                }
                            }
                            if (null != uri) {
                                try {
                                    // The data is replaced before getResult so that the original
                                    // call receives the remapped URI, since args holds this same
                                    // intent object.
                                    this.data = uri
                                    return callBack.getResult(
                                        userSpace,
                                        method,
                                        args
                                    )
                                } catch (e: Throwable) {
                                    e.printStackTrace()
                                    return 0
                                }
                            } else {
                                return 0
                            }
                        } else {
                            return 0
                        }
                    }
                }
                val dataString = this.dataString
                if (dataString != null) {
                    if (path != null) {
                        // Only data strings starting with "content" are remapped, and only when
                        // getPathForUri returned a path.
                        if (dataString.startsWith("content")) {
                            path?.let {
                                val fileUri =
                                    if (BuildCompat.isN()) {
                                        FileProvider.create(
                                            FCore.get().context,
                                            FManifest.getProxyFileProvider()
                                        ).getUriForFile(File(it))
                                    } else {
                                        Uri.fromFile(File(it))
                                    }
                                if (fileUri == null) {
                                    return 0
                                }
                                this.data = fileUri
                            }
                        }
                    }
                }
                val dataString2 = this.dataString
                if (dataString2 != null) {
                    // Example: if the app's package is "a.b" and the data is exactly
                    // "package:a.b", the data becomes "package:" followed by the host package. Any
                    // other package string is unchanged.
                    if ("package:".plus(userSpace.packageName) == dataString2) {
                        this.data = Uri.parse("package:".plus(FCore.hostPkg))
                    }
                }

                // Resolution uses the user space's id and the resolved type taken from args, so
                // matches come from the user space's packages rather than from the device's.
                val pm = PackageManagerService.get()
                val querys = pm.queryIntentActivities(
                    this,
                    PackageManager.GET_META_DATA,
                    ActivityArgs.resolveType(args),
                    userSpace.userId
                )
                // The first check is implied by the second. Any result with two or more matches
                // goes to ChooseActivity, and hook returns 0 without starting anything itself.
                if (querys?.isNotEmpty() == true && querys.size > 1) {
                    ChooseActivity.go(
                        this,
                        userSpace.userId,
                        ActivityArgs.resolveType(args)
                    )
                    return 0
                }
                var resolveInfo = querys?.firstOrNull()
                // With no match, an intent that has neither package nor component is pinned to the
                // app's package for a second lookup. packageName keeps the original package (null
                // in that case), so setPackage below restores the intent. The system call runs
                // only if that lookup also fails and allowSystemInteraction permits it; otherwise
                // hook returns 0.
                if (resolveInfo == null) {
                    var packageName: String? = `package`
                    if (`package` == null && component == null) {
                        setPackage(userSpace.packageName)
                    } else {
                        packageName = `package`
                    }
                    return if (pm.resolveActivity(
                            this, PackageManager.GET_META_DATA,
                            ActivityArgs.resolveType(args),
                            userSpace.userId
                        ) == null && FCore.get().allowSystemInteraction(
                            userSpace.userId,
                            userSpace.packageName, userSpace.processName
                        )
                    ) {
                        setPackage(packageName)
                        callBack.getResult(
                            userSpace,
                            method,
                            args
                        )
                    } else {
                        0
                    }
                }

                // The intent is made explicit from the single match's activityInfo, and its extras
                // class loader is taken from the ResolveInfo object's own class.
                resolveInfo?.also {
                    setExtrasClassLoader(it.javaClass.classLoader)
                    val info = it.activityInfo
                    if (info != null) {
                        component = ComponentName(info.packageName, info.name)
                    }
                }
                try {
                    // Failures from the service are logged and swallowed. The original call is
                    // never made on this path.
                    ActivityManagerServiceHolder.instance.getService().startActivity(
                        userSpace.userId,
                        ActivityArgs.intent(args)!!,
                        ActivityArgs.resolveType(args),
                        ActivityArgs.resultTo(args),
                        ActivityArgs.resultWho(args),
                        ActivityArgs.requestCode(args),
                        ActivityArgs.startFlags(args),
                        ActivityArgs.bOptions(args)
                    )
                } catch (e: Throwable) {
                    Logger.log("FActivityCommon", "startActivityAms error.", e)
                }
                // 0 is returned whether the service start succeeded or threw.
                0
            }
        }
    }

    @ProxyMethod(value = "startActivities")
    class StartActivities : MethodProxy() {
        val intentsIndex: Int
            get() = if (BuildCompat.isR()) 3 else 2

        override fun hook(
            userSpace: UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook
        ): Any {

            // On R the intents are read at 3, resolved types at 4, resultTo at 5 and
            // options at 6. Before R each of these is one lower.
            var index = intentsIndex
            // args must be non-null and hold four consecutive entries from intentsIndex on. The
            // casts throw if a slot holds another type. The original call is not made; the
            // service's result is returned instead.
            val intents = args!![index++] as Array<Intent>?
            val resolvedTypes = args[index++] as Array<String>?
            val resultTo = args[index++] as IBinder?
            val options = args[index] as Bundle?

            return ActivityManagerServiceHolder.instance.getService().startActivities(
                userSpace.userId, intents, resolvedTypes, resultTo, options
            )
        }
    }

    @ProxyMethod(value = "activityResumed")
    class ActivityResumed : MethodProxy() {
        override fun hook(
            userSpace: UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook
        ): Any? {
            // The token is forwarded only when the first argument is an IBinder. The original call
            // still runs afterwards, so the service bookkeeping and the real call both see the
            // event.
            args?.also {
                if (it[0] is IBinder) {
                    ActivityManagerServiceHolder.instance.getService()
                        .activityResumed(it[0] as IBinder)
                }
            }
            return callBack.getResult(
                userSpace, method, args
            )
        }
    }

    @ProxyMethod(value = "activityDestroyed")
    class ActivityDestroyed : MethodProxy() {
        override fun hook(
            userSpace: UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook
        ): Any? {
            // Same pattern as ActivityResumed: the token is reported to the service as destroyed,
            // then the original call proceeds.
            args?.also {
                if (it[0] is IBinder) {
                    ActivityManagerServiceHolder.instance.getService()
                        .activityDestroyed(it[0] as IBinder)
                }
            }
            return callBack.getResult(
                userSpace, method, args
            )
        }
    }

    @ProxyMethod(value = "activityPaused")
    class ActivityPaused : MethodProxy() {
        override fun hook(
            userSpace: UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook
        ): Any? {
            // Same pattern as ActivityResumed: the token is reported as paused before the original
            // call.
            args?.also {
                if (it[0] is IBinder) {
                    ActivityManagerServiceHolder.instance.getService()
                        .activityPaused(it[0] as IBinder)
                }
            }
            return callBack.getResult(
                userSpace, method, args
            )
        }
    }

    @ProxyMethod(value = "finishActivity")
    class FinishActivity : MethodProxy() {
        override fun hook(
            userSpace: UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook
        ): Any? {
            // Same pattern as ActivityResumed: the service records the finish before the original
            // call runs.
            args?.also {
                if (it[0] is IBinder) {
                    ActivityManagerServiceHolder.instance.getService()
                        .finishActivity(it[0] as IBinder)
                }
            }
            return callBack.getResult(
                userSpace, method, args
            )
        }
    }

    @ProxyMethod(value = "overridePendingTransition")
    class OverridePendingTransition : MethodProxy() {
        override fun hook(
            userSpace: UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook
        ): Any? {
            // The original call is skipped, returning 0, only when FCore reports isSamePkg and
            // Logger.isEqual matches the host package against args[1]. In every other case it
            // passes through.
            val packageName = args!![1] as String
            if (!(FCore.get().isSamePkg) ||
                !Logger.isEqual(FCore.hostPkg, packageName)
            ) {
                return callBack.getResult(
                    userSpace, method, args
                )
            }
            return 0
        }
    }

    @ProxyMethod(value = "getAppTasks")
    class GetAppTasks : MethodProxy() {
        override fun hook(
            userSpace: UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook
        ): Any? {
            // Unlike the other hooks here, the result comes from getResultAndReplace rather than
            // getResult.
            return callBack.getResultAndReplace(userSpace, method, args)
        }
    }

    @ProxyMethod(value = "getTaskForActivity")
    class GetTaskForActivity : MethodProxy() {
        override fun hook(
            userSpace: UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook
        ): Any {
            // The answer comes from the service, keyed by token, onlyRoot and the user space's id;
            // the original call is never made.
            val token = args!![0] as IBinder
            val onlyRoot = args[1] as Boolean
            return ActivityManagerServiceHolder.instance.getService().getTaskForActivity(
                token, onlyRoot, userSpace.userId
            )
        }
    }

    @ProxyMethod(value = "getTasks")
    class GetTasks : MethodProxy() {
        override fun hook(
            userSpace: UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook
        ): Any {
            // The first argument, cast to Int, is passed to the service along with the app's
            // package name and user id; the original call is not made.
            return ActivityManagerServiceHolder.instance.getService().getTasks(
                args!![0] as Int,
                userSpace.packageName,
                userSpace.userId,
            )
        }
    }

    @ProxyMethod(value = "getCallingPackage")
    class GetCallingPackage : MethodProxy() {
        override fun hook(
            userSpace: UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook
        ): Any? {
            // Answered from the service by activity token and user id instead of the original
            // call.
            return ActivityManagerServiceHolder.instance.getService().getCallingPackage(
                args!![0] as IBinder,
                userSpace.userId
            )
        }
    }

    @ProxyMethod(value = "getCallingActivity")
    class GetCallingActivity : MethodProxy() {
        override fun hook(
            userSpace: UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook
        ): Any? {
            // Answered from the service by activity token and user id, like GetCallingPackage.
            return ActivityManagerServiceHolder.instance.getService().getCallingActivity(
                args!![0] as IBinder,
                userSpace.userId
            )
        }
    }

    @ProxyMethod(value = "setTaskDescription")
    class SetTaskDescription : MethodProxy() {
        override fun hook(
            userSpace: UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook
        ): Any? {
            // A null description goes straight to the original call unchanged.
            val td = args!![1] ?: return callBack.getResult(userSpace, method, args)
            var taskDescription: ActivityManager.TaskDescription = td as ActivityManager.TaskDescription
            val taskDescriptionPackage = userSpace.packageName
            val userId = userSpace.userId
            var label: CharSequence? = taskDescription.label
            val icon = taskDescription.icon
            // A description that already has both label and icon is passed on untouched. If either
            // one is missing, both are recomputed for the app's package.
            if (label == null || icon == null) {
                // The host PackageManager is tried first. If it does not know the package, the
                // user space's package info from FCore is used, and any failure there leaves the
                // label null.
                label = try {
                    val pm: PackageManager = FCore.get().context.packageManager
                    val applicationInfo =
                        pm.getApplicationInfo(taskDescriptionPackage, 0)
                    pm.getApplicationLabel(applicationInfo)
                } catch (e: PackageManager.NameNotFoundException) {
                    try {
                        val pi = FCore.get().getPackageInfo(
                            taskDescriptionPackage, 0,
                            userId
                        )
                        assert(pi != null)
                        pi!!.applicationInfo!!
                            .loadLabel(FCore.get().context.packageManager)
                    } catch (e1: Throwable) {
                        null
                    }
                }
                // The recomputed label replaces any label the description already had. The Locale
                // has no effect on %s. Example: prefix "[2] " and label "Mail" give "[2] Mail"; a
                // null label is formatted as "null".
                label = String.format(
                    Locale.CHINA, "%s%s",
                    FCore.get().getSpaceTaskDescriptionPrefix(
                        userId,
                        taskDescriptionPackage, null
                    ), label
                )

                // This local icon shadows the outer one, so an icon already present in the
                // description is not reused. The lookup falls back to the user space's package
                // info, and runCatching turns any failure into null.
                var icon = try {
                    val pm: PackageManager = FCore.get().context.packageManager
                    pm.getApplicationIcon(taskDescriptionPackage)
                } catch (e: PackageManager.NameNotFoundException) {
                    try {
                        FCore.get().runCatching {
                            val pkg = getPackageInfo(
                                taskDescriptionPackage,
                                0,
                                userId
                            )
                            assert(pkg != null)
                            pkg?.applicationInfo?.loadIcon(FCore.get().context.packageManager)
                        }.getOrNull()
                    } catch (e1: Throwable) {
                        null
                    }
                }
                // A new TaskDescription is built only when an icon was found. Otherwise the
                // original description object is what gets written back to args.
                if (icon != null) {
                    val am =
                        FCore.get().context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    val size = am.launcherLargeIconSize
                    // A BitmapDrawable's bitmap is used at its own size. Any other drawable is
                    // drawn into a square launcherLargeIconSize bitmap, for example 192 by 192,
                    // using ARGB_8888 unless the drawable reports PixelFormat.OPAQUE, in which
                    // case RGB_565 is used.
                    val bitmap =
                        if (icon is BitmapDrawable) {
                            icon.bitmap
                        } else {
                            val bitmap = Bitmap.createBitmap(
                                size,
                                size,
                                if (icon!!.opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
                            )
                            val canvas = Canvas(bitmap)
                            icon!!.setBounds(0, 0, size, size)
                            icon.draw(canvas)
                            bitmap
                        }
                    // The original primaryColor is carried over; only the label and icon are
                    // replaced.
                    taskDescription = ActivityManager.TaskDescription(
                        label,
                        bitmap,
                        taskDescription.primaryColor
                    )
                }
            }
            // args is modified in place, so the original call receives the rebuilt description.
            args[1] = taskDescription
            return callBack.getResult(userSpace, method, args)
        }
    }
}
