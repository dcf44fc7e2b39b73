/*
 * Installs itself as the callback of the activity thread's preload handler, so each message that
 * handler receives first triggers ActivityThreadHelper's cache clearing and then proceeds
 * normally.
 */
package unnamed

import android.os.Handler
import android.os.Message
import android.util.Log
import com.zenvolix.lib.abs.FHook

open class PreloadThreadHandlerHook : Handler.Callback, FHook {
    override fun setup() {
        try {
            val preloadHandler = try {
                // If mPreloadHandler cannot be read on this platform, setup quietly returns.
                FieldAccessor.of(ActivityThreadHelper.currentActivityThread).field("mPreloadHandler").get<Any?>()
            } catch (e: Throwable) {
                LogUtils.debug("PreloadThreadHandlerHook", "ignore PreloadThreadHandlerHook.")
                return
            }
            // A different existing callback is overwritten, not chained; a repeat call only logs.
            LogUtils.handlerContext(preloadHandler).mCallback()?.let { callback ->
                if (callback == this) {
                    Tracer.get(null).log(Log.DEBUG, "Hook PreloadThreadHandler is ready")
                } else {
                    LogUtils.handlerContext(preloadHandler)._set_mCallback(this)
                }
            } ?: run {
                LogUtils.handlerContext(preloadHandler)._set_mCallback(this)
            }
        } catch (e: Throwable) {
            Tracer.get(null).log(Log.ERROR, "Use PreloadThreadHandlerHook error.", e)
            e.printStackTrace()
        }
    }

    override fun handleMessage(message: Message): Boolean {
        LogUtils.debug("PreloadThreadHandlerHook", "Hook in handleMessage. clearHuaWeiCache now!")
        ActivityThreadHelper.clearHuaweiCache()
        // Returning false lets the Handler's own handleMessage still process the message.
        return false
    }

    companion object {
        @JvmField
        val instance = PreloadThreadHandlerHook()
    }
}
