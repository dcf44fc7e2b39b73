/*
 * Static checks for Java callers, keyed by user, package, process and component name, on whether a
 * component's start is blocked.
 */
package unnamed

/**
 * Blocking rules for virtual components. Nothing in the code installs a rule yet, so no activity
 * or provider is blocked.
 */
object RuleManager {
    @JvmStatic
    fun isActivityBlocked(userId: Int, packageName: String, processName: String, name: String) = false

    @JvmStatic
    fun isContentProviderBlocked(userId: Int, packageName: String, processName: String, name: String) = false
}
