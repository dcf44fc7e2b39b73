/*
 * setup reads mH from the current ActivityThread, saves the callback mH already had and installs
 * this one, so the hook chains instead of replacing. handleMessage rewrites launch items in both
 * message shapes: the older LAUNCH_ACTIVITY with its record in msg.obj, and the
 * EXECUTE_TRANSACTION batch. Any error during the rewrite is only logged, and the message always
 * goes on to the saved callback.
 */
package unnamed

import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Message
import com.zenvolix.lib.abs.FHook
import com.zenvolix.lib.client.proxy.record.ProxyActivityRecord

/**
 * Puts itself in front of the callback of ActivityThread.mH (once, however often it is called), so
 * the messages that start components reach it first. A launch of a host stub activity that packs a
 * virtual target (ProxyActivityRecord) is turned back into that target, intent and ActivityInfo,
 * before mH creates the activity, and the system side records the activity under its token. Each
 * message then goes to the callback found there, and on to mH.
 */
class HandlerHook private constructor() : Handler.Callback, FHook {
    private var previous: Handler.Callback? = null

    override fun setup() {
        val mH = FieldAccessor.of(ActivityThreadHelper.currentActivityThread).field("mH").get<Handler>()
        val handler = LogUtils.handlerContext(mH)
        val current = handler.mCallback()
        // A second setup finds itself already installed and keeps the saved callback, so previous
        // never points back at this hook.
        if (current === this) return
        previous = current
        handler._set_mCallback(this)
    }

    override fun handleMessage(msg: Message): Boolean {
        runCatching {
            when (msg.what) {
                // before P: msg.obj is the ActivityClientRecord
                LAUNCH_ACTIVITY -> launch(msg.obj, "intent", "activityInfo", field(msg.obj, "token"))
                EXECUTE_TRANSACTION -> {
                    // The transaction's items are read from whichever of the two fields exists; a
                    // missing or null field gives an empty list.
                    val items = listOf("mTransactionItems", "mActivityCallbacks")
                        .flatMap { runCatching { field<List<Any>?>(msg.obj, it) }.getOrNull().orEmpty() }
                    // distinct keeps an item from being rewritten twice if both fields hold the
                    // same entries.
                    items.distinct().filter { it.javaClass.simpleName == "LaunchActivityItem" }.forEach {
                        // A launch item's own token is used first, with the transaction's token as
                        // the fallback.
                        val token = runCatching { field<IBinder?>(it, "mActivityToken") }.getOrNull()
                        launch(it, "mIntent", "mInfo", token ?: field(msg.obj, "mActivityToken"))
                    }
                }
            }
        }.onFailure { LogUtils.e(TAG, "launch rewrite failed", it) }
        // Returning false lets mH handle the message itself; when a previous callback exists, its
        // answer decides.
        return previous?.handleMessage(msg) ?: false
    }

    /** Puts the packed target of a stub launch in place of the stub and tells the system side. */
    private fun launch(item: Any, intentField: String, infoField: String, token: IBinder?) {
        val stub = field<Intent>(item, intentField)
        val record = ProxyActivityRecord.create(stub)
        // An intent that packs no target or no ActivityInfo is an ordinary launch and stays
        // untouched.
        val target = record.mTarget ?: return
        val info = record.mActivityInfo ?: return
        // The component is taken from the ActivityInfo, so the intent names exactly the activity
        // that will be created.
        target.component = ComponentName(info.packageName, info.name)
        FieldAccessor.of(item).field(intentField).set(item, target)
        FieldAccessor.of(item).field(infoField).set(item, info)
        LogUtils.log(TAG, "launch ${target.component} for stub ${stub.component}")
        val activityRecord = record.mActivityRecord ?: return
        // Without a record or a token the rewrite still stands, but the system side is not told.
        ActivityManagerServiceHolder.get().onActivityCreated(activityRecord, token ?: return)
    }

    private fun <T> field(obj: Any, name: String): T = FieldAccessor.of(obj).field(name).get()

    companion object {
        private const val TAG = "HandlerHook"
        // Message codes of ActivityThread's H handler: 100 is the older launch message and 159 is
        // the transaction message.
        private const val LAUNCH_ACTIVITY = 100
        private const val EXECUTE_TRANSACTION = 159
        private val instance = HandlerHook()

        @JvmStatic
        fun get(): FHook = instance

        @JvmStatic
        fun inject() = instance.setup()
    }
}
