package unnamed

import android.util.Log

/** Lines at an android.util.Log level under a tag ("FCore" for none). */
class Tracer private constructor(private val tag: String) {
    fun log(level: Int, msg: String, t: Throwable? = null) {
        Log.println(level, tag, if (t == null) msg else msg + '\n' + Log.getStackTraceString(t))
    }

    companion object {
        @JvmStatic
        fun get(tag: String?) = Tracer(tag ?: "FCore")
    }
}
