package unnamed

import com.tencent.mmkv.MMKV
import kotlin.math.min

object LaunchCounter {
    private val store = MMKV.mmkvWithID("f_launch_count", MMKV.MULTI_PROCESS_MODE)

    /**
     * Puts "userId#pkg" in front of the "@"-joined launch history, so topLaunches counts it; the 50
     * latest launches (all that topLaunches reads) are kept.
     */
    fun recordLaunch(pkg: String, userId: Int) {
        val key = "$userId#$pkg"
        val newValue = mutableListOf(key)
        store.decodeString("launch_count")?.split("@")?.forEach {
            if (it.isNotEmpty()) {
                newValue.add(it)
            }
        }
        store.encode("launch_count", newValue.take(50).joinToString("@"))
    }

    /**
     * limit is the maximum number of results, and values of 0 or less give an empty list.
     * Only the first 50 stored entries are counted. For example, "1#a@1#b@1#a" with limit 1 counts
     * a=2 and b=1, then keeps the first pair after sorting.
     */
    fun topLaunches(limit: Int): List<Pair<String, Int>> {
        if (limit <= 0) return emptyList()
        return store.decodeString("launch_count")?.split("@")?.run {
            store.decodeString("launch_count").loge()
            val recentList = subList(0, min(50, size))
            val counted = LaunchKeyGrouping(recentList).eachCount().toList()
            val sortedCounted = counted.sortedWith(LaunchCountComparator()).run {
                subList(0, min(counted.size, limit))
            }
            sortedCounted.map {
                // Each key is split back into the package name and the number stored before "#".
                it.first.split("#").run {
                    val userId = get(0).toInt()
                    Pair(get(1), userId)
                }
            }

        } ?: emptyList()
    }
}
