/*
 * Logs a throwable's full stack trace unless it contains a registered ignored substring.
 */
package unnamed

class StackTraceFilter {
    companion object {
        @JvmField
        val instance = StackTraceFilter()

        @JvmField
        val ignoredTraces = HashSet<String>()

        @JvmStatic
        fun logIfNotIgnored(e: Throwable) {
            val trace = android.util.Log.getStackTraceString(e)
            // An empty ignoredTraces logs every trace; one substring match suppresses it.
            for (ignoredTrace in ignoredTraces) {
                if (trace.contains(ignoredTrace)) {
                    return
                }
            }
            LogUtils.error("FPrint", trace)
        }
    }
}
