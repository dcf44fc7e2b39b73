/*
 * Stub service whose binder comes from a JobEngine that is made on the first bind and reused by
 * later binds.
 */
package com.zenvolix.lib.client.proxy

import android.app.Service
import android.content.Intent
import android.os.IBinder
import unnamed.JobEngine

class ProxyJobService : Service() {
    private var mEngine: JobEngine? = null
    override fun onBind(intent: Intent?): IBinder {
        if (mEngine == null) {
            mEngine = JobEngine()
        }
        return mEngine!!.service.asBinder()
    }
}
