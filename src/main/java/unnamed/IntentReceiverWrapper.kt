/*
 * Wraps an app's broadcast receiver so that each delivered intent is first unwrapped through
 * ProxyBroadcastRecord. When no inner intent comes out, the original intent is delivered. There is
 * one wrapper per receiver binder, kept in a concurrent map that all callers share.
 */
package unnamed

import android.content.IIntentReceiver
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.zenvolix.lib.client.proxy.record.ProxyBroadcastRecord
import java.util.concurrent.ConcurrentHashMap

/**
 * The receiver the system knows for a virtual app's registered receiver: a stub broadcast reaches
 * the app as the app's own broadcast. [wrappers] maps the app's receiver binder to it, so
 * unregister and finish name the receiver the system knows.
 */
class IntentReceiverWrapper private constructor(private val receiver: IIntentReceiver) : IIntentReceiver.Stub() {
    override fun performReceive(
        intent: Intent, resultCode: Int, data: String?, extras: Bundle?, ordered: Boolean, sticky: Boolean, sendingUser: Int
    ) = receiver.performReceive(ProxyBroadcastRecord.create(intent).mIntent ?: intent, resultCode, data, extras, ordered, sticky, sendingUser)

    companion object {
        @JvmField
        val wrappers: MutableMap<IBinder, IntentReceiverWrapper> = ConcurrentHashMap()

        @JvmStatic
        fun wrapper(receiver: IIntentReceiver?): IIntentReceiver =
            wrappers.getOrPut(receiver!!.asBinder()) { IntentReceiverWrapper(receiver) }
    }
}
