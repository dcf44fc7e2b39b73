/*
 * Receives broadcasts aimed at the stub receiver and unwraps the guest intent and user id through
 * ProxyBroadcastRecord. It then hands delivery to the activity manager service with
 * dispatchBroadcast. goAsync keeps the broadcast open past onReceive, and this class finishes it
 * only when the remote call throws.
 */
package com.zenvolix.lib.client.proxy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.RemoteException
import com.zenvolix.lib.client.proxy.record.ProxyBroadcastRecord
import com.zenvolix.lib.common.am.PendingResultData
import com.zenvolix.mirror.android.content.BroadcastReceiverPendingResultContext
import top.niunaijun.blackreflection.BlackReflection
import unnamed.ActivityManagerServiceHolder

class ProxyBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The extras class loader is set before the record reads the intent, so extras of the
        // loader's classes can be unparcelled.
        intent.setExtrasClassLoader(context.classLoader)
        val record = ProxyBroadcastRecord.create(intent)
        // Returning before goAsync lets the broadcast complete normally when there is no wrapped
        // intent to forward.
        if (record.mIntent == null) {
            return
        }
        val result = goAsync()
        BlackReflection.create(BroadcastReceiverPendingResultContext::class.java, result, false).mToken()
        try {
            // The PendingResult is wrapped and passed on unfinished, so completing the broadcast
            // rests with the receiving side.
            ActivityManagerServiceHolder.instance.getService().dispatchBroadcast(record.mIntent, PendingResultData(result), record.mUserId)

        } catch (e: RemoteException) {
            result.finish()
        }
    }

    companion object {
        const val TAG = "ProxyBroadcastReceiver"
    }
}
