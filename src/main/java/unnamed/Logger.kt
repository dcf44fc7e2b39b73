/*
 * Static entry points (@JvmStatic, so Java callers need no INSTANCE) that each hand one call to
 * LogUtils, TextUtils, BlackReflection or the top-level wrapSlice. No state is kept here; only
 * setTag changes anything, and that is LogUtils' tag.
 */
package unnamed

import android.text.TextUtils
import com.zenvolix.mirror.android.app.ActivityManagerNativeStatic
import com.zenvolix.mirror.android.app.IActivityManagerContext
import com.zenvolix.mirror.com.android.internal.RStyleableStatic
import top.niunaijun.blackreflection.BlackReflection

/**
 * Log calls (the same lines as LogUtils) plus the mirrors of the activity manager and the
 * framework's window attributes, and the background runner.
 */
object Logger {

    @JvmStatic
    fun setTag(tag: String) {
        // LogUtils.globalTag is shared, so the new tag holds for every later LogUtils caller, not
        // only for calls made through this object.
        LogUtils.globalTag = tag
    }

    @JvmStatic
    fun log(tag: String, msg: String) = LogUtils.log(tag, msg)

    /**
     * The overload that takes a Throwable goes to logFailure rather than log.
     */
    @JvmStatic
    fun log(tag: String, msg: String, t: Throwable?) = LogUtils.logFailure(tag, msg, t)

    @JvmStatic
    fun d(tag: String, msg: String, t: Throwable? = null) = LogUtils.d(tag, msg, t)

    @JvmStatic
    fun i(tag: String, msg: String) = LogUtils.i(tag, msg)

    @JvmStatic
    fun e(tag: String, msg: String, t: Throwable? = null) = LogUtils.e(tag, msg, t)

    /**
     * TextUtils.equals gives true for two nulls or equal contents; null and "" differ.
     */
    @JvmStatic
    fun isEqual(a: CharSequence?, b: CharSequence?): Boolean = TextUtils.equals(a, b)

    @JvmStatic
    fun <T> doAsync(receiver: T, exceptionHandler: ((Throwable) -> Unit)?, task: AsyncScope<T>.() -> Unit) =
        LogUtils.doAsync(receiver, exceptionHandler, task)

    /** com.android.internal.R.styleable: the window attributes of a theme. */
    @JvmStatic
    fun styleable(): RStyleableStatic = BlackReflection.create(RStyleableStatic::class.java, null, false)

    /** ActivityManagerNative statics; its default is the real IActivityManager. */
    @JvmStatic
    fun singleton(): ActivityManagerNativeStatic =
        BlackReflection.create(ActivityManagerNativeStatic::class.java, null, false)

    @JvmStatic
    fun asInterface(activityManager: Any?): IActivityManagerContext =
        BlackReflection.create(IActivityManagerContext::class.java, activityManager, false)

    /**
     * The package-qualified name is needed: an unqualified call would resolve to this member and
     * call itself.
     */
    @JvmStatic
    fun wrapSlice(slice: Any?) = unnamed.wrapSlice(slice)
}
