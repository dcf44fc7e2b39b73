package unnamed

import android.os.Handler
import android.os.Message
import com.zenvolix.lib.abs.FHook

/**
 * Puts itself in front of the callback of ActivityThread.mH (once, however often it is called), so
 * the messages that start components reach it first; each message then goes to the callback it
 * found there, and on to mH. The rewrite of placeholder activity launches belongs here and is not
 * written yet (it needs ProxyActivityRecord).
 */
class HandlerHook private constructor() : Handler.Callback, FHook {
    private var previous: Handler.Callback? = null

    override fun setup() {
        val mH = FieldAccessor.of(ActivityThreadHelper.currentActivityThread).field("mH").get<Handler>()
        val handler = LogUtils.handlerContext(mH)
        val current = handler.mCallback()
        if (current === this) return
        previous = current
        handler._set_mCallback(this)
    }

    override fun handleMessage(msg: Message): Boolean = previous?.handleMessage(msg) ?: false

    companion object {
        private val instance = HandlerHook()

        @JvmStatic
        fun get(): FHook = instance

        @JvmStatic
        fun inject() = instance.setup()
    }
}
