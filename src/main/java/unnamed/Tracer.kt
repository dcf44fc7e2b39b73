/*
 * Binds a tag once, so callers pass only a level, a message and an optional throwable; LogUtils
 * does the printing.
 */
package unnamed

/** Lines at an android.util.Log level under a tag ("FCore" for none). */
class Tracer private constructor(private val tag: String) {
    fun log(level: Int, msg: String, t: Throwable? = null) {
        LogUtils.println(level, tag, msg, t)
    }

    companion object {
        @JvmStatic
        fun get(tag: String?) = Tracer(tag ?: "FCore")
    }
}
