/*
 * Defines the two-call binder contract of the monitor bus, with a server-side Stub, a client-side
 * Proxy and shared parcel helpers. A Proxy call goes through transact, which writes the interface
 * token and then the arguments, makes a blocking call and rethrows any exception the server wrote
 * into the reply. On the server, Stub.onTransact checks that token and reads the arguments in the
 * same order before running the implementation. The transaction codes and the write/read order
 * form the wire format, so Proxy and Stub must change together.
 */
package unnamed

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * Binder contract of the monitor bus ("system_monitor_manager"): code 1 registers a monitor binder
 * (an ISystemMonitor), code 2 tells every registered monitor of a change.
 */
interface IFSystemMonitorService : IInterface {
    fun registerMonitor(monitor: IBinder?)

    fun notifyMonitors(service: String, args: String?)

    abstract class Stub : Binder(), IFSystemMonitorService {
        init {
            // Attaching under DESCRIPTOR lets queryLocalInterface with that descriptor return this
            // object itself inside its own process.
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            when (code) {
                TRANSACTION_registerMonitor -> {
                    data.enforceInterface(DESCRIPTOR)
                    registerMonitor(data.readStrongBinder())
                }
                TRANSACTION_notifyMonitors -> {
                    data.enforceInterface(DESCRIPTOR)
                    // The service name must be present: a null string throws NullPointerException
                    // before notifyMonitors runs, while args may be null.
                    notifyMonitors(data.readString()!!, data.readString())
                }
                else -> return super.onTransact(code, data, reply, flags)
            }
            // Writing a no-exception status is what lets the Proxy's readException return normally
            // for both handled codes.
            reply?.writeNoException()
            return true
        }

        class Proxy(private val remote: IBinder) : IFSystemMonitorService {
            override fun asBinder() = remote

            override fun registerMonitor(monitor: IBinder?) = call(TRANSACTION_registerMonitor) { it.writeStrongBinder(monitor) }

            override fun notifyMonitors(service: String, args: String?) = call(TRANSACTION_notifyMonitors) {
                it.writeString(service)
                it.writeString(args)
            }

            private fun call(code: Int, write: (Parcel) -> Unit) = transactVoid(remote, DESCRIPTOR, code, write)
        }

        companion object {
            const val DESCRIPTOR = "com.zenvolix.lib.system.server.IFSystemMonitorService"
            /**
             * Codes start at FIRST_CALL_TRANSACTION, so registerMonitor is code 1 and
             * notifyMonitors code 2.
             */
            const val TRANSACTION_registerMonitor = IBinder.FIRST_CALL_TRANSACTION
            const val TRANSACTION_notifyMonitors = IBinder.FIRST_CALL_TRANSACTION + 1
        }
    }
}

/** One call without a result on a remote binder of the contract descriptor; its exception is rethrown here. */
internal fun transactVoid(remote: IBinder, descriptor: String, code: Int, write: (Parcel) -> Unit) =
    transact(remote, descriptor, code, write) {}

/** One call on a remote binder of the contract descriptor, [read] taking its answer from the reply. */
internal fun <T> transact(remote: IBinder, descriptor: String, code: Int, write: (Parcel) -> Unit, read: (Parcel) -> T): T {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
        data.writeInterfaceToken(descriptor)
        write(data)
        // Flags 0 make this a blocking call, so reply is filled before transact returns.
        remote.transact(code, data, reply, 0)
        // readException throws here any exception the server wrote into the reply, before read
        // sees the payload.
        reply.readException()
        return read(reply)
    } finally {
        // Both parcels are recycled even when transact or read throws, so read must not keep a
        // reference to reply.
        reply.recycle()
        data.recycle()
    }
}
