/*
 * Orders (name, count) pairs by count, highest first, by comparing b's count to a's.
 */
package unnamed

/** Most launched first. */
class LaunchCountComparator : Comparator<Pair<String, Int>> {
    override fun compare(a: Pair<String, Int>, b: Pair<String, Int>): Int = b.second.compareTo(a.second)
}
