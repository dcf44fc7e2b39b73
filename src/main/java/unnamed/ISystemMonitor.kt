/*
 * Defines the one-method monitor callback contract: a Proxy held by the server sends (service,
 * args) to a client's Stub. The Proxy sends the call with FLAG_ONEWAY and no reply parcel, so the
 * call returns once it is queued and never learns whether the client handled it. The Stub reads
 * both strings in the order the Proxy writes them.
 */
package unnamed

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * Binder contract of a monitor on the monitor bus (SystemMonitorManager): a client process
 * registers a Stub and is told (service, message) of each change. The call is oneway, so a slow
 * client never holds up the server.
 */
interface ISystemMonitor : IInterface {
    fun onNotify(service: String, args: String)

    abstract class Stub : Binder(), ISystemMonitor {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // Any other code, including the binder's own interface and ping codes, gets Binder's
            // default handling.
            if (code != TRANSACTION_onNotify) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(DESCRIPTOR)
            // Both strings must be present; a null from the sender throws NullPointerException
            // before onNotify runs.
            onNotify(data.readString()!!, data.readString()!!)
            // No reply status is written, because a oneway caller never reads one.
            return true
        }

        class Proxy(private val remote: IBinder) : ISystemMonitor {
            override fun asBinder() = remote

            override fun onNotify(service: String, args: String) {
                val data = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeString(service)
                    data.writeString(args)
                    remote.transact(TRANSACTION_onNotify, data, null, IBinder.FLAG_ONEWAY)
                } finally {
                    data.recycle()
                }
            }
        }

        companion object {
            const val DESCRIPTOR = "com.zenvolix.lib.system.server.ISystemMonitor"
            const val TRANSACTION_onNotify = IBinder.FIRST_CALL_TRANSACTION
        }
    }
}
