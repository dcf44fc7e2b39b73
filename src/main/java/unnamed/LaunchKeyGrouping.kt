/*
 * Lets eachCount tally how many times each identical string appears in items.
 */
package unnamed

class LaunchKeyGrouping(val items: Iterable<String>) : Grouping<String, String> {
    override fun keyOf(element: String): String {
        return element
    }

    override fun sourceIterator(): Iterator<String> {
        return items.iterator()
    }
}
