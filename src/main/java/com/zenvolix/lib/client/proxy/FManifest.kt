/*
 * Names the stub components declared in the host package and maps each guest activity launch onto
 * one of them. Small helpers build authorities, service, receiver and process names from the host
 * package name that FCore supplies. getProxyActivity and getProxyTransparentActivity share one
 * algorithm. It reads the target Task's top record and picks a slot index from the launch mode,
 * the intent flags and the Task's reuse checks and counters. It then formats a nested stub class
 * name from the mode, the fpid and that index, falling back from a landscape stub to the portrait
 * one when the package manager cannot resolve it. Both methods advance the Task's counters, so a
 * call changes the index that later launches get.
 */
package com.zenvolix.lib.client.proxy

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import com.zenvolix.lib.FCore
import unnamed.ActivityRecord
import unnamed.LogUtils
import unnamed.Task
import java.util.Locale

object FManifest {

    /**
     * Fifty is the same as the number of provider stubs, P0 to P49, declared in
     * ProxyContentProvider.
     */
    const val FREE_COUNT = 50

    /**
     * 判断是否为 SystemManagerProvider 或桩 Provider
     */
    fun isProxy(msg: String): Boolean {
        return if (getSystemProvider() == msg) true
        else if (msg.contains("proxy_content_provider_")) true
        else false
    }

    /**
     * 判断是否为 ZenvoLix 插件化的Activity
     */
    fun isProxyActivity(activityName: String): Boolean {
        // Both checks are plain substring tests. Any name under the proxy package that has
        // "Activity" anywhere in it qualifies, including ProxyPendingActivity and
        // ProxyTransparentActivity stubs.
        return if (activityName.contains("com.zenvolix.lib.client.proxy."))
            activityName.contains("Activity")
        else
            false
    }

    /**
     * 是否为 com.zenvolix.lib.client.proxy.ProxyPendingActivity 桩
     */
    fun isProxyPendingActivity(activityName: String): Boolean {
        return if (activityName.contains("com.zenvolix.lib.client.proxy."))
            activityName.contains("ProxyPendingActivity")
        else
            false
    }

    /**
     * SystemManagerProvider 的 authority
     */
    fun getSystemProviderAuth(): String {
        return "${FCore.get().hostPackageName}.SystemManagerProvider"
    }

    fun getSystemProvider(): String {
        return "content://${FCore.get().hostPackageName}.SystemManagerProvider"
    }

    /**
     * 桩包的 JobService 路径
     */
    fun getProxyJobService(): String {
        return "com.zenvolix.lib.client.proxy.ProxyJobService"
    }

    /**
     * 桩包的 Provider authority
     */
    fun getProxyAuthorities(index: Int): String {
        // For host "a.b" and index 3 this gives "a.b.proxy_content_provider_3", which holds the
        // fragment that isProxy looks for. The fixed locale keeps the digits from depending on the
        // device locale.
        return String.format(Locale.CHINA, "%s.proxy_content_provider_%d", FCore.hostPkg, index)
    }

    /**
     * 桩包的 Service 路径
     */
    fun getProxyPendingService(): String {
        return "com.zenvolix.lib.client.proxy.ProxyPendingService"
    }

    /**
     * ProxyPendingActivity 桩的类名
     */
    fun getProxyPendingActivity(index: Int): String {
        // The "$P" joins a nested class name. Index 2 gives
        // "com.zenvolix.lib.client.proxy.ProxyPendingActivity$P2".
        return "com.zenvolix.lib.client.proxy.ProxyPendingActivity\$P" + index
    }

    /**
     * 根据launchMode，返回对应的Proxy的桩Activity的路径
     */
    fun getProxyActivity(intent: Intent, activityInfo: ActivityInfo, fpid: Int, activityRecord: ActivityRecord): String {
        // suffixIndex stays -1 only for singleInstance, which means "no _index suffix". stubIndex
        // stays 0 when the task is empty, when the launch matches the top activity, or when no
        // branch below sets it.
        var stubActivity: String
        var suffixIndex = -1
        var stubIndex = 0

        val stack: Task = activityRecord.task
        val topAr: ActivityRecord? = stack.topActivity

        // 横屏时使用 LS_ 前缀的桩
        val landscape = activityInfo.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || activityInfo.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        // With no top activity the whole selection is skipped. Every mode then uses index 0, and
        // singleTask does not search for an existing record.
        if (topAr != null) {
            var sameAsTop = false
            val component: ComponentName? = activityRecord.intent.component
            val topComponent: ComponentName? = topAr.component
            // If either component is null, sameAsTop stays false and the normal index calculation
            // runs.
            if (component != null && topComponent != null) {
                val pkg = component.packageName
                val topPkg = topComponent.packageName
                val cls = component.className
                val topCls = topComponent.className
                if (pkg == topPkg && cls == topCls) {
                    // 如果启动的app跟栈顶的app（vStack.topActivity）一致，再判断activity，如果任一不同，直接走正常的逻辑计算stubIndex
                    sameAsTop = true
                }
            }
            // Relaunching the activity that is already on top keeps index 0 and leaves every Task
            // counter unchanged.
            if (!sameAsTop) {
                when (activityInfo.launchMode) {
                    // Standard with FLAG_ACTIVITY_SINGLE_TOP first takes the lowest slot from 0 to
                    // 3 that canReuseStandard accepts. Failing that, it advances the counter only
                    // when the top activity is also standard, and otherwise stays at 0. Without
                    // the flag, every standard launch advances the counter.
                    ActivityInfo.LAUNCH_MULTIPLE -> {
                        // LaunchMode = Standard
                        if (intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) {
                            var reuse = false
                            for (i in 0..3) {
                                if (stack.canReuseStandard(activityInfo, i)) {
                                    reuse = true
                                    stubIndex = i
                                    break
                                }
                            }
                            if (!reuse) {
                                if (topAr.info.launchMode == activityInfo.launchMode) {
                                    // 如果上一个正在运行的Activity与当前要启动的Activity都是同一个Standard则判定为加计数器
                                    stubIndex = stack.nextStandardIndex()
                                }
                            }
                        } else {
                            stubIndex = stack.nextStandardIndex()
                        }
                    }
                    ActivityInfo.LAUNCH_SINGLE_TOP -> {
                        // LaunchMode = SingleTop
                        val reuseIndex = (0..3).firstOrNull { stack.canReuseSingleTop(activityInfo, it) }
                        if (reuseIndex != null) {
                            stubIndex = reuseIndex
                        } else {
                            if (topAr.info.launchMode == activityInfo.launchMode) {
                                val index = stack.singleTopCounter
                                // The counter is read and then incremented, so the returned index
                                // is the new value. A counter of 1 becomes 2 and gives index 2. A
                                // counter of 3 resets to 0 and gives 0, so successive launches
                                // cycle 1, 2, 3, 0.
                                stubIndex = if (index == 3) {
                                    stack.singleTopCounter = 0
                                    0
                                } else {
                                    stack.singleTopCounter++
                                    stack.singleTopCounter
                                }
                            }
                        }
                    }
                    ActivityInfo.LAUNCH_SINGLE_TASK -> {
                        // LaunchMode = SingleTask
                        val containerActivityRecord = stack.findSingleTask(activityRecord.intent)
                        // This early return skips the landscape check and the naming below. The !!
                        // throws if the found record has no stub yet.
                        if (containerActivityRecord != null) {
                            // 如果找到已经存在的SingleTask，直接返回其类名
                            return containerActivityRecord.proxyComponentName!!.className
                        }
                        stubIndex = stack.nextSingleInstanceIndex()
                    }
                }
            }
        }

        // SingleInstance 与其它模式使用不带序号的桩
        stubActivity = when (activityInfo.launchMode) {
            // Standard, singleTop and singleTask copy stubIndex into suffixIndex. That choice
            // decides which of the two name formats below is used.
            ActivityInfo.LAUNCH_MULTIPLE -> {
                suffixIndex = stubIndex
                "Standard"
            }
            ActivityInfo.LAUNCH_SINGLE_TOP -> {
                suffixIndex = stubIndex
                "SingleTop"
            }
            ActivityInfo.LAUNCH_SINGLE_TASK -> {
                suffixIndex = stubIndex
                "SingleTask"
            }
            // SingleInstance leaves the index at -1, so its name carries no "_index" suffix;
            // other modes (e.g. 4, singleInstancePerTask) take a Standard stub.
            ActivityInfo.LAUNCH_SINGLE_INSTANCE -> "SingleInstance"
            else -> "Standard".also { suffixIndex = stubIndex }
        }

        // The prefix goes in front of the mode part inside the nested class name, so it falls
        // after the "$".
        if (landscape) {
            stubActivity = "LS_$stubActivity"
        }

        // For process slot 0, SingleTop and index 2 this gives
        // "com.zenvolix.lib.client.proxy.ProxyActivity$SingleTopP0_2". In landscape it becomes
        // "...$LS_SingleTopP0_2".
        val stubActivityCls: String = if (suffixIndex == -1) {
            // With no suffix, fpid 1 and singleInstance give
            // "com.zenvolix.lib.client.proxy.ProxyActivity$SingleInstanceP1".
            String.format(Locale.CHINA, "com.zenvolix.lib.client.proxy.ProxyActivity\$${stubActivity}P%d", fpid)
        } else {
            String.format(Locale.CHINA, "com.zenvolix.lib.client.proxy.ProxyActivity\$${stubActivity}P%d_%d", fpid, suffixIndex)
        }
        return if (landscape) {
            // 判断横屏桩是否存在，查不到的时候使用竖屏桩
            val checkIntent = Intent()
            // An explicit component in the host package resolves only if that stub is declared. On
            // a null result the "LS_" prefix is stripped to get the portrait stub with the same
            // mode, fpid and index. That fallback name is returned without a check of its own.
            checkIntent.component = ComponentName(FCore.hostPkg, stubActivityCls)
            val isExist = FCore.get().packageManager.resolveActivity(checkIntent, 0) != null
            if (isExist) {
                stubActivityCls
            } else {
                stubActivityCls.replace("LS_", "")
            }
        } else {
            stubActivityCls
        }
    }

    /**
     * 根据launchMode，返回对应的Proxy的桩Activity的路径
     */
    fun getProxyTransparentActivity(intent: Intent, activityInfo: ActivityInfo, fpid: Int, activityRecord: ActivityRecord): String {
        // The steps match getProxyActivity, Task counter updates included. Only the outer class
        // differs, ProxyTransparentActivity instead of ProxyActivity. A change to the slot
        // selection has to be made in both methods to keep them in agreement.
        var stubActivity: String
        var suffixIndex = -1
        var stubIndex = 0

        val stack: Task = activityRecord.task
        val topAr: ActivityRecord? = stack.topActivity

        // 横屏时使用 LS_ 前缀的桩
        val landscape = activityInfo.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || activityInfo.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        if (topAr != null) {
            var sameAsTop = false
            val component: ComponentName? = activityRecord.intent.component
            val topComponent: ComponentName? = topAr.component
            if (component != null && topComponent != null) {
                val pkg = component.packageName
                val topPkg = topComponent.packageName
                val cls = component.className
                val topCls = topComponent.className
                if (pkg == topPkg && cls == topCls) {
                    // 如果启动的app跟栈顶的app（vStack.topActivity）一致，再判断activity，如果任一不同，直接走正常的逻辑计算stubIndex
                    sameAsTop = true
                }
            }
            if (!sameAsTop) {
                when (activityInfo.launchMode) {
                    ActivityInfo.LAUNCH_MULTIPLE -> {
                        // LaunchMode = Standard
                        if (intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) {
                            var reuse = false
                            for (i in 0..3) {
                                if (stack.canReuseStandard(activityInfo, i)) {
                                    reuse = true
                                    stubIndex = i
                                    break
                                }
                            }
                            if (!reuse) {
                                if (topAr.info.launchMode == activityInfo.launchMode) {
                                    // 如果上一个正在运行的Activity与当前要启动的Activity都是同一个Standard则判定为加计数器
                                    stubIndex = stack.nextStandardIndex()
                                }
                            }
                        } else {
                            stubIndex = stack.nextStandardIndex()
                        }
                    }
                    ActivityInfo.LAUNCH_SINGLE_TOP -> {
                        // LaunchMode = SingleTop
                        val reuseIndex = (0..3).firstOrNull { stack.canReuseSingleTop(activityInfo, it) }
                        if (reuseIndex != null) {
                            stubIndex = reuseIndex
                        } else {
                            if (topAr.info.launchMode == activityInfo.launchMode) {
                                val index = stack.singleTopCounter
                                stubIndex = if (index == 3) {
                                    stack.singleTopCounter = 0
                                    0
                                } else {
                                    stack.singleTopCounter++
                                    stack.singleTopCounter
                                }
                            }
                        }
                    }
                    ActivityInfo.LAUNCH_SINGLE_TASK -> {
                        // LaunchMode = SingleTask
                        val containerActivityRecord = stack.findSingleTask(activityRecord.intent)
                        // The found record's stored stub class is returned exactly as it is, so it
                        // need not be a ProxyTransparentActivity name.
                        if (containerActivityRecord != null) {
                            // 如果找到已经存在的SingleTask，直接返回其类名
                            return containerActivityRecord.proxyComponentName!!.className
                        }
                        stubIndex = stack.nextSingleInstanceIndex()
                    }
                }
            }
        }

        // SingleInstance 与其它模式使用不带序号的桩
        stubActivity = when (activityInfo.launchMode) {
            ActivityInfo.LAUNCH_MULTIPLE -> {
                suffixIndex = stubIndex
                "Standard"
            }
            ActivityInfo.LAUNCH_SINGLE_TOP -> {
                suffixIndex = stubIndex
                "SingleTop"
            }
            ActivityInfo.LAUNCH_SINGLE_TASK -> {
                suffixIndex = stubIndex
                "SingleTask"
            }
            ActivityInfo.LAUNCH_SINGLE_INSTANCE -> "SingleInstance"
            else -> "Standard".also { suffixIndex = stubIndex }
        }

        if (landscape) {
            stubActivity = "LS_$stubActivity"
        }

        val stubActivityCls = if (suffixIndex == -1) {
            String.format(Locale.CHINA, "com.zenvolix.lib.client.proxy.ProxyTransparentActivity\$${stubActivity}P%d", fpid)
        } else {
            String.format(Locale.CHINA, "com.zenvolix.lib.client.proxy.ProxyTransparentActivity\$${stubActivity}P%d_%d", fpid, suffixIndex)
        }
        return if (landscape) {
            // 判断横屏桩是否存在，查不到的时候使用竖屏桩
            val checkIntent = Intent()
            checkIntent.component = ComponentName(FCore.hostPkg, stubActivityCls)
            // As in getProxyActivity, the landscape name is kept only if the host package declares
            // it. Otherwise the portrait name is returned unchecked.
            val isExist = FCore.get().packageManager.resolveActivity(checkIntent, 0) != null
            if (isExist) {
                stubActivityCls
            } else {
                stubActivityCls.replace("LS_", "")
            }
        } else {
            stubActivityCls
        }
    }

    /**
     * FileProvider 的 authority
     */
    fun getProxyFileProvider(): String {
        // For host "a.b" this gives "a.b.fv.FileProvider".
        return "${FCore.hostPkg}.fv.FileProvider"
    }

    /**
     * Receiver 路径
     */
    fun getProxyReceiver(): String {
        return "${FCore.hostPkg}.stub_receiver"
    }

    /**
     * 虚拟进程的名称
     */
    fun getProcessName(id: Int): String {
        // For host "a.b" and id 2 this gives "a.b:sc2", the full name of a process private to the
        // host package.
        return "${FCore.hostPkg}:sc$id"
    }

    /**
     * 打印 flags 中包含的 Intent.FLAG_ACTIVITY_* 标志
     */
    fun checkFlags(flags: Int){
        // getDeclaredFields returns only the fields declared in Intent itself. Reading them with
        // get(null) works because the FLAG_ACTIVITY_* constants are static.
        val fields = Intent::class.java.getDeclaredFields()
        for (f in fields) {
            if (f.name.startsWith("FLAG_ACTIVITY") && f.type == Int::class.javaPrimitiveType) {
                f.isAccessible = true
                // The cast binds before "and", so a field is logged when any of its bits is set in
                // flags. For example, flags that include FLAG_ACTIVITY_NEW_TASK log "has
                // FLAG_ACTIVITY_NEW_TASK".
                if (flags and f.get(null) as Int != 0) {
                    LogUtils.log("ActivityStack", "has "+f.name)
                }
            }
        }
    }
}
