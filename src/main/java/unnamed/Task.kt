/*
 * Tracks the activity records of one virtual package and hands out stub slot indices, so that
 * successive launches rotate through four stubs. The list of records is the shared state: its top
 * record drives both reuse checks, and findSingleTask searches it from the newest end.
 */
package unnamed

import android.content.Intent
import android.content.pm.ActivityInfo
import android.window.IWindowContainerToken
import android.window.WindowContainerToken

/**
 * The records of one virtual package (ActivityStackManager keeps one per package name), with the
 * counters FManifest uses to pick one of the four stub slots of a launch mode.
 */
class Task(val packageName: String, val userId: Int) {
    /** The virtual task id that getTaskForActivity and getTasks answer. */
    val taskId = nextTaskId.incrementAndGet()

    /** The window token getTasks hands out with the task (R on), which its parcel form needs. */
    val windowToken by lazy { WindowContainerToken(object : IWindowContainerToken.Stub() {}) }

    /** Launched records, the newest (top) last. */
    val activityRecords = mutableListOf<ActivityRecord>()

    val activityCount: Int get() = activityRecords.size

    val topActivity: ActivityRecord? get() = activityRecords.lastOrNull()

    /** Read and advanced by FManifest itself, so it cycles 1, 2, 3, 0. */
    var singleTopCounter = 0

    /**
     * Each counter starts at 0, so the first call of its next function returns 1.
     */
    private var standardCounter = 0
    private var singleInstanceCounter = 0

    /** Advanced before use: 1, 2, 3, 0, 1, … (index 0 is the slot of a task's first launch). */
    fun nextStandardIndex(): Int {
        // Modulo 4 keeps the index within 0..3, one value per slot.
        standardCounter = (standardCounter + 1) % 4
        return standardCounter
    }

    /** The same cycle for SingleTask stubs, on its own counter. */
    fun nextSingleInstanceIndex(): Int {
        singleInstanceCounter = (singleInstanceCounter + 1) % 4
        return singleInstanceCounter
    }

    fun canReuseStandard(info: ActivityInfo, index: Int) = topHolds(info, index)

    fun canReuseSingleTop(info: ActivityInfo, index: Int) = topHolds(info, index)

    /**
     * Whether the top record is the same activity sitting in stub slot index: starting that stub
     * again lets Android deliver onNewIntent to it instead of making a second instance.
     */
    private fun topHolds(info: ActivityInfo, index: Int): Boolean {
        val top = topActivity ?: return false
        // A record with no stub component can't be matched to any slot.
        val stub = top.proxyComponentName?.className ?: return false
        // The slot is the text after the last underscore of the nested class name. For
        // ProxyActivity$LS_SingleTaskP7_2 the part after $ is LS_SingleTaskP7_2, after the last _
        // it is 2, and that matches index 2.
        return top.info.packageName == info.packageName && top.info.name == info.name &&
            stub.substringAfterLast('$').substringAfterLast('_') == index.toString()
    }

    /** The newest record of the intent's (explicit) component, or null. */
    fun findSingleTask(intent: Intent): ActivityRecord? {
        // An implicit intent has no component, so it never finds a record.
        val component = intent.component ?: return null
        // Searching from the end returns the newest record when the same component was launched
        // more than once.
        return activityRecords.lastOrNull { it.component == component }
    }

    private companion object {
        /**
         * Shared by all tasks, so ids are unique within the process and the first one is 1.
         */
        val nextTaskId = java.util.concurrent.atomic.AtomicInteger()
    }
}
