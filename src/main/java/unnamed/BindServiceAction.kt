/*
 * Binds a service for a client under the record's lock, stores or releases the resulting binder in
 * the record, then reports the record's binder to the client's connection callback.
 */
package unnamed

import android.app.IServiceConnection
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import com.zenvolix.lib.common.ProcessRecord
import com.zenvolix.lib.utils.compat.BuildCompat

class BindServiceAction(
    private val record: BindingRegistry.ConnectionRecord,
    private val process: ProcessRecord,
    private val serviceInfo: ServiceInfo,
    private val intent: Intent,
    private val connection: IServiceConnection?,
    private val serviceHost: BindingRegistry
) : Function1<AsyncScope<*>, Unit> {
    override fun invoke(scope: AsyncScope<*>) {
        synchronized(record.lock) {
            kotlin.runCatching {
                // Bind failures are swallowed in their own block, so the connection is still
                // notified.
                process.fActivityThread!!.bindService(record, serviceInfo, intent)
            }
            kotlin.runCatching {
                // A rebind unbinds and leaves the stored binder unchanged; an already bound record
                // also keeps its existing binder.
                if (record.rebinding) {
                    process.fActivityThread!!.unbindService(record, intent)
                } else if (!record.alreadyBound) {
                    val binder =
                        process.fActivityThread!!.peekService(record, intent)
                    synchronized(record) {
                        record.binder = binder
                    }
                    // If linking throws, the rest of this block, including the callback, is
                    // skipped.
                    binder?.linkToDeath(ServiceDeathRecipient(binder, serviceHost, record), 0)
                }
                connection?.let {
                    val serviceBinder = synchronized(record) { record.binder }
                    // Oreo and later use a three-argument connected; older releases reach
                    // two-argument connected reflectively.
                    if (BuildCompat.isOreo()) {
                        LogUtils.serviceConnectionO(it).connected(record.componentName, serviceBinder, false)
                    } else {
                        it.javaClass.getMethod("connected", ComponentName::class.java, IBinder::class.java)
                            .invoke(it, record.componentName, serviceBinder)
                    }
                }
            }
        }
    }
}
