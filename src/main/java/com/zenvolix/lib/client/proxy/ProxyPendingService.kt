/*
 * Unwraps the app's service intent that ProxyPendingRecord stored, asks the virtual activity
 * manager to start it for the recorded user, and stops this start at once.
 */
package com.zenvolix.lib.client.proxy

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.zenvolix.lib.client.proxy.record.ProxyPendingRecord
import unnamed.ActivityManagerServiceHolder

/** The host service a virtual app's pending service intent names: it starts the app's own service. */
class ProxyPendingService : Service() {
    /**
     * Binding is refused; only starts are handled.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val record = intent?.let { ProxyPendingRecord.create(it) }
        record?.mTarget?.let { ActivityManagerServiceHolder.get().startServiceAsync(it, null, record.mUserId) }
        // stopSelf with this startId stops the service only if no newer start has arrived.
        // START_NOT_STICKY keeps the system from restarting it after a kill.
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
